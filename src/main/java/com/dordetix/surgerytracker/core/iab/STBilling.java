/*
 * Keeps the stored account type (trial or classic) in step with two ways of buying classic: a
 * separately installed key package signed with the same certificate, and a Play in-app purchase of
 * the classic SKU. All state is static, so the billing helper, its readiness flag and the
 * init-error flag are shared by every caller, and init or initIAB must run before purchase or
 * result handling can reach the helper. Setup and inventory queries are asynchronous, and their
 * callbacks write the account type, cached account type and purchase type through AppUserData. The
 * key-package check runs synchronously on several paths and can set or reset that same stored
 * state.
 */
package com.dordetix.surgerytracker.core.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.dordetix.surgerytracker.core.AppUserData;
import com.dordetix.surgerytracker.core.MyApplication;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.iab.playv3.util.IabHelper;
import com.dordetix.surgerytracker.core.iab.playv3.util.IabResult;
import com.dordetix.surgerytracker.core.iab.playv3.util.Inventory;
import com.dordetix.surgerytracker.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class STBilling {
    private static final String TAG = "surgerytracker.STBilling";

    /**
     * Shared Play billing helper; it stays null until initIAB constructs it and is set back to
     * null by stop.
     */
    private static IabHelper mHelper = null;
    public final static String SKU_TRIAL = "trial";
    /**
     * Product id that is queried in the inventory and passed to the purchase flow; a purchase of
     * it in the inventory marks the account classic.
     */
    public final static String SKU_CLASSIC = "classic";
    private static String base64EncodedPublicKey = null;
    /**
     * Stored purchase-type values that record which source granted classic, so each check only
     * downgrades to trial the state that its own source set.
     */
    static final String PUR_TYPE_PLAY_IAB = "play_iab";
    static final String PUR_TYPE_APP_KEY = "app_key";
    /**
     * Written only by the setup callback and the setup exception handler: true after a successful
     * setup, false after a failed setup or a thrown exception.
     */
    private static boolean isReady = false;
    
    /**
     * Result of the last successful inventory query; it stays false until a query finds the
     * classic SKU.
     */
    public static boolean classicPurchased = false;
    /**
     * Assigned in init from the application; the billing setup callbacks and the purchase listener
     * report through it.
     */
    private static Tracker tracker = null;

    /**
     * Set when constructing or starting the helper throws. While it is true, showExpired and
     * launchClassicPurchaseFlow do not call initIAB again, and a later successful setup clears it.
     */
    private static boolean wasInitError = false;

    /**
     * Before showing the dialog, it starts billing setup if no helper exists and no earlier setup
     * threw, so a purchase can follow from the account screen. Both buttons finish the activity.
     */
    public static void showExpired(final Activity activity){
        if(mHelper==null && !wasInitError){
            initIAB(activity, activity.getApplicationContext());
        }
        AlertDialog.Builder builder = null;
        try {
            builder = new AlertDialog.Builder(activity);
        }catch (Throwable arg){
            Log.e(TAG, "does not support theam " + arg);
            builder = new AlertDialog.Builder(activity);
        }
        builder.setIcon(null).setTitle(R.string.trial_expired_dia_title)
                        .setMessage(R.string.trial_expired_dia_msg)
                        .setInverseBackgroundForced(true)
                        .setPositiveButton(R.string.menu_view_account, 
                                new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The account screen is opened before finishing so the user lands
                                // there instead of returning to the expired screen.
                                UIUtil.goToViewAccount(activity);
                                activity.finish();
                            }
                        })
                        .setNegativeButton(R.string.string_cancel, 
                                new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                        .show();
    }

    /**
     * Decides at startup whether billing setup is needed, based on the cached and server account
     * types. With no cached type, it marks the user trial and starts billing, and the billing
     * callbacks may later upgrade the account. With a cached type but no server type, billing
     * starts only if the key package is present. With both types, its only action is to downgrade
     * a key-based classic account when the key package is gone.
     */
    public static void init(final Activity activity){
        String acType = AppUserData.getCachedAccountType(activity);
        
        Log.i(TAG, "in init " + acType);
        final Context context = activity.getApplicationContext();
        tracker = ((MyApplication)activity.getApplication()).getTracker();
        
        if(acType==null){
            //we do not have a/c type
            AppUserData.setCachedAccountType(activity, "trial");
            initIAB(activity, context);
        }else{
            //we have a type
            acType = AppUserData.getAccountType(activity);
            if(acType==null){
                //we do not have server a/c type
                Log.d(TAG, "We do not have server a/c type!");
                // isClassicKeyPurchased both checks and writes the stored state, so it updates the
                // state even when billing is not started.
                if (isClassicKeyPurchased(context)) {
                    initIAB(activity, context);
                }
                return;
            }
            
            //we have server a/c type
            String purType = AppUserData.getPurchaseType(context);
            if(purType!=null){
                //we have purchase type
                if(PUR_TYPE_APP_KEY.equals(purType)){
                    //if we have classic key purchase
                    if(acType.equals("classic")){
                        // When the purchase type is app_key and the account is classic, the key
                        // package must still be installed with a matching signature; otherwise all
                        // three stored values are reset and the user is told.
                        if (!isClassicKeyPurchased(context)) {
                            Log.e(TAG, "Classic key missing!");
                            AppUserData.setCachedAccountType(context, 
                                    "trial");
                            AppUserData.setAccountType(context, 
                                    "trial");
                            AppUserData.setPurchaseType(context, null);
                            UIUtil.showToast(context, 
                                    context.getString(R.string.pur_key_classic_missing));
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the key-based state first. Then, only if the iab_enabled resource is exactly
     * "true", it builds a new helper and starts asynchronous setup. Success marks the helper
     * ready, clears the init-error flag and queries the inventory; a failure or a null result
     * clears readiness and sends an analytics event.
     */
    public static void initIAB(Activity activity, final Context context) {
        Log.d(TAG, "in initIAB " + activity);
        
        isClassicKeyPurchased(context);

        String iabEnabled = activity.getString(R.string.iab_enabled);
        if(!"true".equals(iabEnabled)){
            Log.w(TAG, "iabEnabled is false!");
            return;
        }

        // The three string resources are joined in order, st_bk_1 then st_bk_2 then st_bk_3, and
        // the joined string is handed to the helper.
        base64EncodedPublicKey = context.getString(R.string.st_bk_1)
            + context.getString(R.string.st_bk_2)
            + context.getString(R.string.st_bk_3);
            
        try {
            // The helper is assigned before setup starts, so isInitGood returns true from here on
            // whatever the setup outcome.
            mHelper = new IabHelper(context, base64EncodedPublicKey);
            mHelper.enableDebugLogging(false);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(
                    new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (result == null) {
                                Log.e(TAG, "IabResult was null!");
                                isReady = false;
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("IabHelper")
                                        .setAction("startSetupFailed")
                                        .setLabel("result null")
                                        .setValue(1)
                                        .build());     
                                return;
                            } else if (!result.isSuccess()) {
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("IabHelper")
                                        .setAction("startSetupFailed")
                                        .setLabel("" + result)
                                        .setValue(1)
                                        .build()); 
                                Log.e(TAG, "Problem setting up In-app Billing: " + result);
                                isReady = false;
                                UIUtil.showToast(context, 
                                        context.getString(R.string.iab_setup_failure));
                                return;
                            } else{
                                Log.d(TAG, "Hooray, IAB is fully set up!");
                                isReady = true;
                                wasInitError = false;
                                // The inventory query runs only after a successful setup, because
                                // isClassicPurchased needs the billing service to be ready.
                                isClassicPurchased(context);
                            }
                        }
                    });
        }catch (Exception ex) {
            Log.e(TAG, "IabHelper exception: " + ex, ex);

            tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(new StandardExceptionParser(context, null)
                        .getDescription("IabHelper Error",
                            ex))
                .setFatal(false)
                .build());
            isReady = false;
            wasInitError = true;
        }
    }

    /**
     * Reports only whether a helper object exists; whether asynchronous setup succeeded is tracked
     * separately by isReady.
     */
    public static boolean isInitGood(){
        if(mHelper!=null){
            return true;
        }
        return false;
    }

    /**
     * Disposes of the billing helper.
     */
    public static void stop(Activity activity) {

        Log.d(TAG, "stop called: " + activity);
        // Setting the helper to null after dispose makes later calls see no helper, which lets
        // initIAB build a fresh one.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;

    }

    /**
     * Starts an asynchronous Play inventory query for the classic SKU and writes the outcome
     * through AppUserData when it arrives, then re-runs the key check synchronously. Because the
     * callback lands after that check, the Play result is the last write.
     */
    public static void isClassicPurchased(final Context context){
        if(mHelper == null){
            return;
        }

        // Called when the inventory query is complete
        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(
                    IabResult result, Inventory inventory) {
                // On failure the stored state is left untouched and classicPurchased keeps its
                // previous value.
                if (result.isFailure()) {
                    Log.d(TAG, "we had errr in : queryInventory");
                    return;
                }else{
                    classicPurchased = inventory.hasPurchase(SKU_CLASSIC);
                    Log.d(TAG, "iab classic Purchase: " + classicPurchased);

                    if (classicPurchased) {
                        Log.i(TAG, "updated app type to classic iab based!");
                        AppUserData.setCachedAccountType(context, "classic");
                        AppUserData.setAccountType(context, "classic");
                        AppUserData.setPurchaseType(context, PUR_TYPE_PLAY_IAB);
                    }else{
                        String acType = AppUserData.getAccountType(context);
                        String purchaseType = AppUserData.getPurchaseType(context);
                        // Downgrades only state that is missing or was set by Play. For example, a
                        // classic account with purchase type app_key is kept, but classic with
                        // play_iab becomes trial with a null purchase type.
                        if(acType==null || purchaseType==null || purchaseType.equals(PUR_TYPE_PLAY_IAB)){
                            AppUserData.setCachedAccountType(context, "trial");
                            AppUserData.setAccountType(context, "trial");
                            AppUserData.setPurchaseType(context, null);
                        }else{
                            Log.d(TAG, "app type already set! " + purchaseType);
                        }
                    }
                }
            }
        };
        List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add(SKU_CLASSIC);

        // If the service is not ready, no query is started and the listener is never called.
        if(mHelper.isInAppBillingServiceReady()){
            mHelper.queryInventoryAsync(true, additionalSkuList,
                    mQueryFinishedListener);
        }
        isClassicKeyPurchased(context);
    }
    
    /**
     * Returns true and writes classic with app_key when the key package is installed with a
     * matching signature. Otherwise it downgrades to trial only if no server account type is
     * stored or the stored purchase came from the key. For example, classic with play_iab is kept,
     * while classic with app_key becomes trial. It is called from init, initIAB and
     * isClassicPurchased, so each of them can rewrite the state through it.
     */
    public static boolean isClassicKeyPurchased(Context context) {
        //first try key
        if(isClassicKeyAppInstalled(context)){
            Log.i(TAG, "updated app type to classic key based!");
            AppUserData.setCachedAccountType(context, "classic");
            AppUserData.setAccountType(context, "classic");
            AppUserData.setPurchaseType(context, PUR_TYPE_APP_KEY);
            return true;
        }else{
            String acType = AppUserData.getAccountType(context);
            String purchaseType = AppUserData.getPurchaseType(context);
            if(acType==null || PUR_TYPE_APP_KEY.equals(purchaseType)){
                AppUserData.setCachedAccountType(context, "trial");
                AppUserData.setAccountType(context, "trial");
                AppUserData.setPurchaseType(context, null);
            }else{
                Log.d(TAG, "app type already set! " + purchaseType);
            }
            return false;
        }
    }

    /**
     * Request code for the classic purchase flow; the resulting activity result comes back through
     * handleActivityResult.
     */
    public static final int CLASSIC_PUR_REQ_CODE = 10010;

    /**
     * Starts the Play purchase of classic with the given developer payload. It goes ahead only
     * after a successful setup or after a setup exception. While setup is still pending, or after
     * setup failed without throwing, it shows a wait message instead. The listener is given the
     * activity and the tracker so it can handle the result.
     */
    public static void launchClassicPurchaseFlow(final Activity activity, String payload){

        if(wasInitError || isReady){
            // Reached with isReady true after stop has set the helper to null. The rebuilt
            // helper's setup is still asynchronous, so the purchase call below can throw
            // IllegalStateException, which is caught and shown as a please-wait message.
            if(mHelper==null && !wasInitError){
                initIAB(activity, activity.getApplicationContext());
            }

            // If the helper is still null at this point, nothing is launched and no message is
            // shown.
            if(mHelper!=null){
                ClassicPurchaseFinishedListener lis = new 
                        ClassicPurchaseFinishedListener();
                lis.setContext(activity);
                lis.setTracker(tracker);

                try{
                    mHelper.launchPurchaseFlow(activity, SKU_CLASSIC, 
                            CLASSIC_PUR_REQ_CODE,
                            lis,
                            payload);
                }catch(IllegalStateException e){
                    Log.e(TAG, "Error: " + e);
                    UIUtil.showToast(activity, activity.getString(R.string.iab_please_wait)
                        + e.getMessage());
                }
            }   
        }else{
            UIUtil.showToast(activity, activity.getString(R.string.iab_wait_msg));
            return;
        }
    }

    /**
     * checkSignatures compares the signing certificates of this app and the key package.
     * SIGNATURE_MATCH needs both packages installed and signed alike, so a missing package and a
     * different signer both give false.
     */
    private static boolean isClassicKeyAppInstalled(Context context){
        boolean flag = false;
        PackageManager mPackageManager = context.getPackageManager();
        if (mPackageManager.checkSignatures(
            context.getPackageName(), 
            "com.dordetix.surgerytracker.key.classic") 
                    == PackageManager.SIGNATURE_MATCH) {
            Log.d(TAG, "classic key installed, and signatures match");
            flag = true;
        }else{
            Log.d(TAG, "classic key not installed or signatures match");
        }
        return flag;
    }

    /**
     * Queries the inventory for the classic SKU and only logs its price. It does nothing if there
     * is no helper or the billing service is not ready.
     */
    private static void queryInventory(){
        if(mHelper==null){
            Log.e(TAG, "mHelper was null!");
            return;
        }   
        // we will be notified of inventory query
        // finishing in onQueryInventoryFinished
        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(
                    IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    Log.d(TAG, "we had errr in : queryInventory");
                    return;
                }else{
                    String classicPrice = inventory.getSkuDetails(SKU_CLASSIC).getPrice();
                    Log.d(TAG, "classicPrice: " + classicPrice);
                }
            }
        };
        List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add(SKU_CLASSIC);

        if(mHelper.isInAppBillingServiceReady()){
            mHelper.queryInventoryAsync(true, additionalSkuList,
                    mQueryFinishedListener);
        }
    }

    /**
     * Passes an activity result to the helper so that a pending purchase flow can finish. It
     * returns false when there is no helper or the helper does not claim the result, so the caller
     * should handle the result itself.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, 
            Intent data){
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) {
            Log.e(TAG, "mHelper was null!");
            return false;
        }   
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }
        return false;
    }

}
