// Stand-in for Google Analytics' tracker (service not available here): logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Log.i("Analytics", "tracker=" + trackingId + " screen=" + screenName + " hit=" + hit);
    }
}
