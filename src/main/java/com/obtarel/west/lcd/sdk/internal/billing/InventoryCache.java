/*
 * Holds SKU details and purchases in memory, both keyed by product ID, for lookup by ID. A new
 * entry for an ID replaces the old one, and nothing is ever removed.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

public class InventoryCache {

    Map<String, SkuDetails> skuDetails = new HashMap<>();
    Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String productId) {
        return skuDetails.get(productId);
    }

    public Purchase getPurchase(String productId) {
        return purchases.get(productId);
    }

    public void putSkuDetails(Map<String, SkuDetails> skuDetails) {
        this.skuDetails.putAll(skuDetails);
    }

    /**
     * Keyed by the purchase's SKU, so a later purchase of the same product replaces the earlier
     * one.
     */
    public void putPurchase(Purchase purchase) {
        this.purchases.put(purchase.getSku(), purchase);
    }

}
