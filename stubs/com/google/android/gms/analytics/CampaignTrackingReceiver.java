/*
 * Stand-in for Google Analytics' CampaignTrackingReceiver (com.google.android.gms.analytics),
 * which is not served here: it logs the install referrer it is handed. Nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the INSTALL_REFERRER broadcast (here only forwarded by the app's own receiver).
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static final String TAG = "GoogleAnalytics";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "campaign referrer: " + intent.getStringExtra("referrer"));
    }
}
