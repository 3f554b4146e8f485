package com.melrario.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the billing service gives them in DETAILS_LIST (JSON). */
public class SkuDetails {
    final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String json_) throws JSONException {
        JSONObject details = new JSONObject(json_);
        sku = details.getString("productId");
        price = details.optString("price");
        priceAmountMicros = details.optLong("price_amount_micros");
        priceCurrencyCode = details.optString("price_currency_code");
    }

    /** The price as shown to the user, with its currency sign. */
    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
