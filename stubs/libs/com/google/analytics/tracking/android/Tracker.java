// Stand-in for a Google Analytics v2 tracker: logs each hit, nothing is sent.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendView(String screen) {
        Log.i(TAG, trackingId + " view: " + screen);
    }

    public void trackPageView(String page) {
        Log.i(TAG, trackingId + " page view: " + page);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, trackingId + " event: " + category + " / " + action + " / " + label + " / " + value);
    }

    public void trackEvent(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }
}
