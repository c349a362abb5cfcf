/*
 * Stand-in for Google Play Billing's QueryPurchasesParams. The stand-in client's purchases are all
 * of the one type that this code queries, so it keeps nothing.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
