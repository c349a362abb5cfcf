/*
 * Stand-in for Google Play Billing's Purchase.
 */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String orderId;
    private final List<String> products;
    private final int purchaseState;
    private final boolean acknowledged;

    /**
     * The real Purchase parses JSON and a signature; this stub takes fields directly.
     */
    public Purchase(String orderId, List<String> products, int purchaseState, boolean acknowledged) {
        this.orderId = orderId;
        this.products = products;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
