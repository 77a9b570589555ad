package com.dordetix.surgerytracker.core.qrcode;

import com.google.zxing.integration.android.IntentResult;

/**
 * The scanned contents and their barcode format; both are null when the scan was cancelled.
 */
public class ZxingIntentResult {
	private final IntentResult result;

	ZxingIntentResult(IntentResult result) {
		this.result = result;
	}

	public String getContents() {
		return result.getContents();
	}

	public String getFormatName() {
		return result.getFormatName();
	}
}
