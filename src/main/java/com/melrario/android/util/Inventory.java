package com.melrario.android.util;

import java.util.HashMap;

/** What an inventory query found: the user's verified purchases and the details of the products asked about, by SKU. */
public class Inventory {
    private final HashMap<String, Purchase> purchases = new HashMap<>();
    private final HashMap<String, SkuDetails> skuDetails = new HashMap<>();

    /** The user's purchase of sku_, or null when the user does not own it. */
    public Purchase getPurchase(String sku_) {
        return purchases.get(sku_);
    }

    /** The details of sku_, or null when they were not asked for or the store does not sell it. */
    public SkuDetails getSkuDetails(String sku_) {
        return skuDetails.get(sku_);
    }

    void addPurchase(Purchase purchase_) {
        purchases.put(purchase_.getSku(), purchase_);
    }

    void addSkuDetails(SkuDetails details_) {
        skuDetails.put(details_.sku, details_);
    }
}
