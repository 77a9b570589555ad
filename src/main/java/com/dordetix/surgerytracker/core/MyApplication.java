package com.dordetix.surgerytracker.core;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application object that holds the one analytics Tracker shared by every screen.
 */
public class MyApplication extends Application {
    private static final String TAG = "surgerytracker.MyApplication";

    /**
     * Stays null until the first getTracker call.
     */
    private Tracker tracker = null;

    /**
     * Creates the tracker on first use and returns the same one afterwards.
     */
    public Tracker getTracker() {
        if (tracker == null) {
            // Keyed by the package name. Later calls return this same instance.
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }
}
