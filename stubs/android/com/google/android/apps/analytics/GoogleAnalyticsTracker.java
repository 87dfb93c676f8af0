/*
 * Stand-in for the old Google Analytics SDK's tracker (not served; analytics is not rebuilt): it
 * only logs the session and the page views that the widgets track.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static GoogleAnalyticsTracker instance;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) instance = new GoogleAnalyticsTracker();
        return instance;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        Log.i(TAG, "startNewSession " + accountId + " dispatch period " + dispatchPeriod);
    }

    public void trackPageView(String pageUrl) {
        Log.i(TAG, "trackPageView " + pageUrl);
    }
}
