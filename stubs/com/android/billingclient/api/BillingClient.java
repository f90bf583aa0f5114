/*
 * Stand-in for the Play Billing Library's BillingClient (com.android.billingclient.api), called
 * members only. It stands for a store where nothing has been paid: it connects, owns no purchases,
 * knows only the SKU details that a test has registered, and a purchase flow answers "cancelled".
 * Only a test's own call, through the package-private store below, can register details or set
 * what a purchase flow answers; nothing in the app can.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    /** The stand-in store, shared by every client; package-private so that only tests reach it. */
    static final List<SkuDetails> registeredSkuDetails = new ArrayList<>();
    static final List<Purchase> ownedPurchases = new ArrayList<>();
    static Purchase nextPurchaseAnswer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the context, where the library's client needs it to reach Google Play.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * Ignores skuType and returns every owned purchase, where the library returns only those of
     * the type asked for.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>(ownedPurchases);
        handler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (SkuDetails registered : registeredSkuDetails)
            if (params.skus.contains(registered.getSku()))
                details.add(registered);
        handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    /**
     * The flow answers "already owned" for an owned SKU, with the purchase a test has set for this
     * SKU, and "cancelled" otherwise.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Opens no purchase screen, where the library shows Google Play's; the answer is posted to
        // the listener.
        Purchase answer = nextPurchaseAnswer;
        String sku = params.skuDetails.getSku();
        if (ownedPurchases.stream().anyMatch(owned -> owned.getSkus().contains(sku))) {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null));
        } else if (answer != null && answer.getSkus().contains(sku)) {
            nextPurchaseAnswer = null;
            ownedPurchases.add(answer);
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(answer)));
        } else {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build() needs neither this call nor a listener, unlike the
         * library, whose build() throws without them.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
