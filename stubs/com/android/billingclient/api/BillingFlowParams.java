package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient:billing): what a
 * purchase flow would buy. The stand-in sells nothing, so it keeps neither sku nor type.
 */
public final class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String skuType) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
