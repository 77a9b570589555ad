/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which is not served
 * here: send logs the hit with android.util.Log. Nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Logs every hit it is sent, one line per hit, under the tracking id it was made for.
 */
public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Logs the hit's fields (as built by HitBuilders).
     */
    public void send(Map<String, String> params) {
        Log.i(TAG, "hit for " + trackingId + ": " + params);
    }
}
