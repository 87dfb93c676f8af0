package com.renridex.ivi365;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One form POST over HttpURLConnection: the body is added as text, and finish() sends it and
 * returns the response body.
 */
public class HttpUtility {

    private final HttpURLConnection connection;
    private String body = "";

    public HttpUtility(String requestURL) throws IOException {
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    }

    public void setTimeout(int millis) {
        connection.setConnectTimeout(millis);
        connection.setReadTimeout(millis);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    /**
     * The form body, already in its key=value&key=value form.
     */
    public void addParameters(String params) {
        body = params;
    }

    /**
     * Any status other than 200 is an IOException.
     */
    public String finish() throws IOException {
        try {
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();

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
            return response.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
