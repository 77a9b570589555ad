/*
 * Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics), which is not
 * served here: it makes the Tracker that logs hits. Nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The one analytics instance of the process; it hands out trackers.
 */
public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
