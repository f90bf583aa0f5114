/*
 * Stand-in for the Play Billing Library's AcknowledgePurchaseParams (com.android.billingclient.api), called members only.
 * See BillingClient: the stand-in store answers unpaid.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Checks nothing, unlike the library, which throws when no token was set.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
