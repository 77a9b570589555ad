/*
 * Stand-in for the Play In-app Billing v3 helper (IabHelper), whose billing service is not here:
 * setup succeeds, the inventory holds no purchase, and a purchase flow ends in a failure result
 * with no purchase. It answers unpaid; it reads no key and makes none.
 */
package com.dordetix.surgerytracker.core.iab.playv3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * Answers every call at once, on the caller's thread, through the listener it is given.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private boolean debugLog = false;
    private boolean setupDone = false;
    private boolean disposed = false;

    /**
     * Called when setup is complete.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Called when an inventory query is complete.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Called when a purchase flow is complete.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The public key is not read: no purchase is ever verified here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        if (debugLog) Log.d(TAG, "setup done");
        // This succeeds at once; the real helper answers only after binding the billing service.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
        if (debugLog) Log.d(TAG, "disposed");
        setupDone = false;
        disposed = true;
    }

    /**
     * True once setup has finished and until dispose.
     */
    public boolean isInAppBillingServiceReady() {
        return setupDone && !disposed;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        if (debugLog) Log.d(TAG, "inventory query for " + moreSkus);
        // There is no setup check and no worker thread here, unlike the real helper, which throws
        // before setup.
        listener.onQueryInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory());
    }

    /**
     * Throws IllegalStateException before setup or after dispose; otherwise the purchase fails:
     * the listener gets a failure result and no purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (!isInAppBillingServiceReady()) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: launchPurchaseFlow");
        }
        Log.i(TAG, "purchase of " + sku + " not possible: no billing service");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable: " + sku + " cannot be bought"), null);
    }

    /**
     * No purchase flow is ever started, so no activity result is billing's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
