/*
 * Parses the service's purchase JSON once, keeping the raw text for toString and the two fields
 * callers read.
 */
package com.melrario.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service describes it in INAPP_PURCHASE_DATA (JSON). */
public class Purchase {
    private final String originalJson;
    private final String sku;
    private final String developerPayload;

    Purchase(String json_) throws JSONException {
        JSONObject purchase = new JSONObject(json_);
        originalJson = json_;
        // getString throws JSONException when productId is absent, so no Purchase exists without a
        // SKU; Inventory keys purchases by it.
        sku = purchase.getString("productId");
        // optString yields an empty string when no payload was sent.
        developerPayload = purchase.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
