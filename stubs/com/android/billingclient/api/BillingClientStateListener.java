/*
 * Stand-in for the Play Billing Library's BillingClientStateListener (com.android.billingclient.api), called members only.
 * See BillingClient: the stand-in store answers unpaid.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
