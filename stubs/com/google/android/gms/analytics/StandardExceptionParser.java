/*
 * Stand-in for Google Analytics' StandardExceptionParser (com.google.android.gms.analytics),
 * which is not served here: it turns an exception into a short description for an exception hit.
 * Nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/**
 * Describes a Throwable as its class, its message and the thread it was seen on.
 */
public class StandardExceptionParser {

    /**
     * The real parser uses the context and the extra package names to pick the app's own stack
     * frame; this one does not read them.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    /**
     * For example "IllegalStateException: not set up {IabHelper Error}".
     */
    public String getDescription(String threadName, Throwable t) {
        return t.getClass().getSimpleName() + ": " + t.getMessage() + " {" + threadName + "}";
    }
}
