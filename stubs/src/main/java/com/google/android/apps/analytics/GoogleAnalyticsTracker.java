package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics tracker, a service that is not rebuilt here: page views are
 * only written to the log under the tag "GoogleAnalyticsTracker", and nothing is sent.
 */
public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
        Log.i(TAG, "start " + accountId);
    }

    public void trackPageView(String page) {
        Log.i(TAG, "trackPageView " + page);
    }

    /**
     * Empty here; the real tracker sends queued hits.
     */
    public void dispatch() {
    }
}
