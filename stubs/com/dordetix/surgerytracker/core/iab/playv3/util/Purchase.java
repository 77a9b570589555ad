/*
 * Stand-in for the Play In-app Billing v3 helper's Purchase: a bought item, of which the app reads
 * only the SKU. The stand-in helper never makes one; only a test's own call does.
 */
package com.dordetix.surgerytracker.core.iab.playv3.util;

/**
 * A purchase of one SKU.
 */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
