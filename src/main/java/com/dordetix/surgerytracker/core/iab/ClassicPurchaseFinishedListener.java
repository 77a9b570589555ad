package com.dordetix.surgerytracker.core.iab;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dordetix.surgerytracker.core.AppUserData;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.iab.playv3.util.IabHelper;
import com.dordetix.surgerytracker.core.iab.playv3.util.IabResult;
import com.dordetix.surgerytracker.core.iab.playv3.util.Purchase;
import com.dordetix.surgerytracker.util.UIUtil;

/**
 * Helper class for when a purchase is made/paid for 
 * 
 *
 */
public class ClassicPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
    //The static string to determine the tag for log messages
    private static final String TAG = "surgerytracker.ClassicPurchaseFinishedListener";
    private Context context ;
    private Tracker tracker = null;

    /**
     * Called when a purchase flow finishes; records the result and updates the cached account type
     * 
     * @param result the outcome of the purchase
     * @param purchase the purchase that was made
     */
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // The tracker and context must be set before a purchase finishes; a null tracker throws on
        // every branch here.
        if (result.isFailure()) {
        	Log.e(TAG,"Error purchasing: " + result);
        	
        	// Two events are sent on failure: a fixed error label for counting, and the full
        	// result text as the label for detail.
        	tracker.send(new HitBuilders.EventBuilder()
        	        .setCategory("ui_action")
        	        .setAction("purchase_error")
        	        .setLabel("purchase_classic_error")
        	        .setValue(1)
        	        .build());
    	
        	tracker.send(new HitBuilders.EventBuilder()
        	        .setCategory("ui_action")
        	        .setAction("purchase_error_data")
        	        .setLabel(result+"")
        	        .setValue(1)
        	        .build());
        	
            // On failure the purchase may be null, so this return must come before any getSku
            // call.
            return;
        }
        else if (purchase.getSku().equals("classic")) {
            // bought the classic a/c
        	Log.d(TAG,"Classic a/c our is good!");
        	// Only the "classic" SKU changes the cached account type; any other SKU leaves it as
        	// it was.
        	AppUserData.setCachedAccountType(context, "classic");
        	UIUtil.showToast(context, context.getString(R.string.iab_classic_purchase_good));
        	
        	tracker.send(new HitBuilders.EventBuilder()
        	        .setCategory("ui_action")
        	        .setAction("purchase_good")
        	        .setLabel("purchase_classic_good")
        	        .setValue(1)
        	        .build());
        }
        else {
        	// Unknown SKUs are shown to the user and reported with the SKU as the label, but grant
        	// nothing.
        	Log.d(TAG,"Unknown purchase : "+purchase.getSku());
        	UIUtil.showToast(context, 
        			context.getString(R.string.unknown_iab_purchase)
        			+purchase.getSku());
        	
        	tracker.send(new HitBuilders.EventBuilder()
        	        .setCategory("ui_action")
        	        .setAction("purchase_unknown")
        	        .setLabel(purchase.getSku())
        	        .setValue(1)
        	        .build());
        }		
	}

    //Getters and Setters
    /**
     * Getter for the context
     * @return a pointer of type Context
     */
	public Context getContext() {
		return context;
	}

    /**
     * Setter for the context
     * @param context needs to be set to a context type
     */
	public void setContext(Context context) {
		this.context = context;
	}
	
	public Tracker getTracker() {
		return tracker;
	}

	public void setTracker(Tracker tracker) {
		this.tracker = tracker;
	}

}
