/*
 * Sets what the static fields of BillingClient hold: owned purchases, registered SKU details and
 * the answer to the next purchase. Tests call reset between cases so nothing carries over.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test's own hand on the billing stand-in: what the store owns, knows and answers.
 */
public final class StoreStandIn {
    public static void reset() {
        BillingClient.ownedPurchases.clear();
        BillingClient.registeredSkuDetails.clear();
        BillingClient.nextPurchaseAnswer = null;
    }

    /**
     * Builds an acknowledged purchase with JSON state 0. The token and signature are derived from
     * the SKU, so purchases of different SKUs differ.
     */
    public static Purchase purchase(String sku) throws JSONException {
        return new Purchase(new JSONObject().put("productId", sku).put("purchaseState", 0)
                .put("purchaseToken", "token-" + sku).put("acknowledged", true).toString(), "signature-" + sku);
    }

    public static void own(String sku) throws JSONException {
        BillingClient.ownedPurchases.add(purchase(sku));
    }

    public static void register(String sku, String price) throws JSONException {
        BillingClient.registeredSkuDetails.add(new SkuDetails(
                new JSONObject().put("productId", sku).put("price", price).toString()));
    }

    public static void answerNextPurchase(String sku) throws JSONException {
        BillingClient.nextPurchaseAnswer = purchase(sku);
    }
}
