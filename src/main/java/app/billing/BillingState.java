package app.billing;

import com.android.billingclient.api.BillingResult;

/**
 * Keeps two billing results and tells whether both are present and OK.
 */
public class BillingState {
    private BillingResult primaryResult;
    private BillingResult secondaryResult;

    // Have both results been set?
    public boolean hasBoth() {
        return primaryResult != null && secondaryResult != null;
    }

    // Set the first result.
    public void setPrimary(BillingResult r) {
        primaryResult = r;
    }

    // Set the second result.
    public void setSecondary(BillingResult r) {
        this.secondaryResult = r;
    }

    // Are both results set and OK (response code 0)?
    public boolean isReady() {
        // A missing slot counts as not ready, which keeps the response-code reads below from
        // hitting null.
        if (!hasBoth()) {
            return false;
        }
        return primaryResult.getResponseCode() == 0 &&
               secondaryResult.getResponseCode() == 0;
    }

    // Set both results to "service unavailable" (response code 2).
    public void prepare() {
        // Both slots share one code 2 result, so hasBoth() becomes true while isReady() stays
        // false until each slot is replaced with a code 0 result.
        BillingResult r = BillingResult.newBuilder().setResponseCode(2).build();
        setPrimary(r);
        setSecondary(r);
    }
}
