package com.renridex.ivi365;

import com.loopj.android.http.RequestParams;

import java.io.IOException;

public class Ivi365ResClient {

    private static final String defaultBaseURL = "";

    private static final int defaultTimeout = 90000;
    private HttpUtility client = null;
    private IOException openError = null;

    /**
     * If HttpUtility cannot be created, the IOException is printed and kept, and client stays null;
     * setTimeout and setHeader check for that, and post throws the kept exception.
     */
    public Ivi365ResClient(String requestURL, String charset) {
        try {
            client = new HttpUtility(requestURL);
            client.setTimeout(defaultTimeout);
        } catch (IOException e) {
            openError = e;
            e.printStackTrace();
        }
    }

    public void setTimeout (int value){
        if(client != null) {
            client.setTimeout(value);
        }
    }

    public void setHeader (String key, String value){
        if(client != null) {
            client.setRequestProperty(key, value);
        }
    }

    /**
     * The parameters are added in their string form, then finish() sends the request and returns
     * its result as a String.
     */
    public String post (RequestParams params) throws IOException {
        if(client == null) {
            throw openError;
        }
        client.addParameters(params.toString());
        return client.finish();
    }

}
