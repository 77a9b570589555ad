package com.dordetix.surgerytracker.core.qrcode;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Starts a barcode scan through ZXing's IntentIntegrator, whose request code is 0xC0DE (49374),
 * and reads its result back.
 */
public class ZxingIntentIntegrator {
	private final IntentIntegrator integrator;

	public ZxingIntentIntegrator(Activity activity) {
		integrator = new IntentIntegrator(activity);
	}

	/**
	 * Opens the scanner app, or asks the user to install one when none is there.
	 */
	public void initiateScan() {
		integrator.initiateScan();
	}

	/**
	 * Returns null when the result does not belong to a scan.
	 */
	public static ZxingIntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result == null) {
			return null;
		}
		return new ZxingIntentResult(result);
	}
}
