/*
 * Stand-in for the Play Billing Library's SkuDetailsParams (com.android.billingclient.api), called members only.
 * See BillingClient: the stand-in store answers unpaid.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    String skuType;
    List<String> skus = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            params.skus = new ArrayList<>(skus);
            return this;
        }

        /**
         * The library's build() rejects a missing SKU type, and this one does not.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
