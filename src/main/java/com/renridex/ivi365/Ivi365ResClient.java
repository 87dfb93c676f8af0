package com.renridex.ivi365;

import com.loopj.android.http.RequestParams;

import java.io.IOException;

public class Ivi365ResClient {

    private static final String defaultBaseURL = "";

    private static final int defaultTimeout = 90000;
    private HttpUtility client = null;

    /**
     * If HttpUtility cannot be created, the IOException is only printed and client stays null;
     * setTimeout checks for that.
     */
    public Ivi365ResClient(String requestURL, String charset) {
        try {
            client = new HttpUtility(requestURL);
            client.setTimeout(defaultTimeout);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setTimeout (int value){
        if(client != null) {
            client.setTimeout(value);
        }
    }

    public void setHeader (String key, String value){
        client.setRequestProperty(key, value);
    }

    /**
     * The parameters are added in their string form, then finish() sends the request and returns
     * its result as a String.
     */
    public String post (RequestParams params) throws IOException {
        client.addParameters(params.toString());
        return client.finish();
    }

}
