/*
 * Stand-in for the Play In-app Billing v3 helper's SkuDetails: a store item's details, of which
 * the app reads only the price. The stand-in inventory returns none.
 */
package com.dordetix.surgerytracker.core.iab.playv3.util;

/**
 * A store item's formatted price.
 */
public class SkuDetails {
    private String price;

    public String getPrice() {
        // This is always null, since nothing sets it.
        return price;
    }
}
