package com.ixvivex.billing.inapp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases that passed the signature check, and the
 * product details the host listed, both by SKU.
 */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** Details of the given product, or null if the host listed none. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** The owned, verified purchase of the given product, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    List<String> getOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }
}
