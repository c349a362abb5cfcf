/*
 * Stand-in for Google Play Billing's BillingClient (a billing service, not rebuilt here). It
 * answers unpaid: it connects and finds no purchase. Only a test's own call to answerForTest gives
 * it purchases, a failing setup or a lost connection. It logs the start and the end of each
 * connection under its tag.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    private static final String TAG = "BillingClient";

    private static int setupResponseCode = BillingResponseCode.OK;
    private static boolean connectionLost;
    private static List<Purchase> purchases = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: how the next connections answer. */
    public static void answerForTest(int responseCode, boolean lost, List<Purchase> found) {
        setupResponseCode = responseCode;
        connectionLost = lost;
        purchases = new ArrayList<>(found);
    }

    public void startConnection(BillingClientStateListener listener) {
        Log.i(TAG, "startConnection");
        if (connectionLost) {
            listener.onBillingServiceDisconnected();
        } else {
            listener.onBillingSetupFinished(new BillingResult(setupResponseCode));
        }
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(purchases));
    }

    public void endConnection() {
        Log.i(TAG, "endConnection");
    }

    public static final class Builder {
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
