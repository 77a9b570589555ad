/*
 * Stand-in for the Play In-app Billing v3 helper's IabResult: the outcome of a billing operation
 * (a response code and a message). Response 0 is success, anything else a failure.
 */
package com.dordetix.surgerytracker.core.iab.playv3.util;

/**
 * A billing response code with its message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
