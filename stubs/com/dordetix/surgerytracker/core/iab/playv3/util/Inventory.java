/*
 * Stand-in for the Play In-app Billing v3 helper's Inventory: the purchases and SKU details the
 * store reported. Here the store is not present, so the inventory holds no purchase and no details.
 */
package com.dordetix.surgerytracker.core.iab.playv3.util;

/**
 * An empty inventory.
 */
public class Inventory {

    public boolean hasPurchase(String sku) {
        // This is always false, unlike the real inventory.
        return false;
    }

    /**
     * Null: no SKU's details are known.
     */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
