/*
 * Receives the Play Store install-referrer broadcast, stores the URL-decoded referrer in a private
 * preferences file and announces it to anyone watching the shared observable. It then passes the
 * same intent on to the analytics library's own campaign receiver. getReferrer reads back the last
 * stored value, so observers and later callers see the same string.
 */
package com.dordetix.surgerytracker.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.net.URLDecoder;
import java.util.Observable;

public class CustomCampaignTrackingReceiver extends BroadcastReceiver {
    private static final String TAG = "surgerytracker.analytics.CustomCampaignTrackingReceiver";
    /**
     * One static instance serves every receiver instance, so observers registered through
     * getObservable stay attached across broadcasts.
     */
    private static final ObservableChanged _observable = new ObservableChanged();

    protected static class ObservableChanged extends Observable {
        /**
         * Observable only notifies when its changed flag is set, and notifying clears it again, so
         * the flag is set on each call; without it observers would never hear of a referrer.
         */
        @Override
        public void notifyObservers(Object arg) {
            // Always notify all observers
            setChanged();
            super.notifyObservers(arg);
        }
    }

    public static Observable getObservable() {
        return _observable;
    }

    /**
     * Returns null until a referrer broadcast has been stored.
     */
    public static String getReferrer(Context context) {
        SharedPreferences settings = context.getSharedPreferences("referrer",
                Context.MODE_PRIVATE);
        String referrer = settings.getString("referrer", null);
        return referrer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "intent: " + intent);
        Log.i(TAG, "extras: " + intent.getExtras());

        // Get referrer details and forward to other receiver
        if (intent != null
                && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String rawReferrer = intent.getStringExtra("referrer");
            if (rawReferrer != null) {
                try {
                    // The referrer arrives URL-encoded, e.g. "utm_source%3Dabc" becomes
                    // "utm_source=abc".
                    String referrer = URLDecoder.decode(rawReferrer, "UTF-8");
                    Log.i(TAG, "Referrer: " + referrer);
                    SharedPreferences settings = context.getSharedPreferences(
                            "referrer", Context.MODE_PRIVATE);
                    // commit writes synchronously before observers are notified, so an observer
                    // calling getReferrer already sees the new value.
                    settings.edit().putString("referrer", referrer)
                            .commit();
                    _observable.notifyObservers(referrer);
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e, e);
                }

            }

            // Forwarding happens whether or not a referrer extra was present, so the analytics
            // library still gets every install-referrer intent.
            CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
            campaignTrackingReceiver.onReceive(context, intent);

        }
    }
}
