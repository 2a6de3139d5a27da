/*
 * Parses a product's JSON once into its product id, price and title, keeping the raw text for
 * toString; absent keys give empty strings, and text that is not a JSON object makes the
 * constructor throw JSONException.
 */
package com.ixvivex.billing.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the billing host lists them (a JSON object per product).
 */
public class SkuDetails {

    private final String mItemType;
    private final String mJson;
    private final String mSku;
    private final String mPrice;
    private final String mTitle;

    public SkuDetails(String itemType, String json) throws JSONException {
        mItemType = itemType;
        mJson = json;
        JSONObject o = new JSONObject(json);
        // Read from productId, the same key Purchase reads, so details and purchases of one
        // product share a SKU.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
