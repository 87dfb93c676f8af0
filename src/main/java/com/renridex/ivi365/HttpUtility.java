/*
 * Sends one form-encoded POST for each finish() call and returns the response body as UTF-8 text.
 * The constructor parses the address once. setTimeout, setRequestProperty and addParameters only
 * record values. finish() applies them to a new HttpURLConnection, so they must be set before it
 * and stay in effect for later calls.
 */
package com.renridex.ivi365;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form POST over HttpURLConnection. The body is added as text, and each finish() sends the
 * request on a new connection, so a retry sends it again, and returns the response body.
 */
public class HttpUtility {

    /**
     * Parsed in the constructor, so a malformed address fails there as a MalformedURLException,
     * which is an IOException, and not later in finish().
     */
    private final URL url;
    /**
     * Keeps insertion order; setting a key again replaces its value but keeps its place.
     */
    private final Map<String, String> requestProperties = new LinkedHashMap<>();
    /**
     * Stays zero until setTimeout is called, and HttpURLConnection takes zero as no limit for both
     * connecting and reading.
     */
    private int timeout;
    /**
     * Starts empty, so calling finish() without addParameters posts a zero-length body.
     */
    private String body = "";

    public HttpUtility(String requestURL) throws IOException {
        url = new URL(requestURL);
    }

    public void setTimeout(int millis) {
        timeout = millis;
    }

    public void setRequestProperty(String key, String value) {
        requestProperties.put(key, value);
    }

    /**
     * The form body, already in its key=value&key=value form.
     */
    public void addParameters(String params) {
        // Replaces the body rather than appending, so a second call discards the first.
        body = params;
    }

    /**
     * Any status other than 200 is an IOException.
     */
    public String finish() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Set before the loop below, so a Content-Type given through setRequestProperty
            // overrides this one.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();

            // Only 200 passes, so other success codes such as 201 or 204 also raise the exception.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned status " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                response.write(buffer, 0, read);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return response.toString("UTF-8");
        } finally {
            // Runs both after a normal return and after the status exception.
            connection.disconnect();
        }
    }
}
