/*
 * Connects the app to the Play Billing client and publishes purchases, product details, a premium
 * flag and single purchase events as LiveData. Lifecycle callbacks drive it: onCreate builds the
 * catalogue and client and connects, and onDestroy disconnects. A successful connection starts two
 * parallel lookups: the store catalogue's SKUs, then their SkuDetails, and the owned purchases.
 * Each lookup records its result in billingState and then sets its LiveData. That change
 * re-evaluates isPremium through the mediator. Purchase updates are acknowledged if needed and
 * merged into the purchase list on the main thread, and non-premium purchases are handed to
 * PurchaseManager.
 */
package com.telmero.telmero.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.billing.BillingState;
import app.billing.ProductCatalog;
import app.billing.Result;
import app.billing.ResultCallback;

import app.events.PurchaseManager;

import app.loader.SingleUse;

import app.model.GameEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;


/**
 * Registers itself as the client's purchase, connection, SkuDetails and purchase-query listener,
 * so every billing callback arrives in this object.
 */
public class BillingService implements
        DefaultLifecycleObserver,
        PurchasesUpdatedListener,
        BillingClientStateListener,
        SkuDetailsResponseListener,
        PurchasesResponseListener {

    private static final String TAG = BillingService.class.getSimpleName();

    /**
     * Static, so every instance posts to the same main-thread queue; LiveData.setValue must run on
     * the main thread, which is why work started from billing callbacks is posted here.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The catalogue and the client exist only between onCreate and onDestroy; calls that use them
     * outside that window have no client to work with.
     */
    private ProductCatalog skuService;
    private BillingClient billingClient;

    private final Context context;
    private final MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    private final MutableLiveData<List<SkuDetails>> skuDetails = new MutableLiveData<>();
    /**
     * Receives the purchase-query result through setPrimary and the SkuDetails result through
     * setSecondary; isPremium is only decided once hasBoth reports both.
     */
    private final BillingState billingState = new BillingState();
    /**
     * Mediator over purchases and skuDetails, so it only updates while something observes it.
     */
    private final MediatorLiveData<Boolean> isPremium = new MediatorLiveData<>();
    /**
     * Each merged purchase is wrapped in a new SingleUse before it is published here.
     */
    private final MutableLiveData<SingleUse<Purchase>> purchaseEvents = new MutableLiveData<>();
    /**
     * Delay before the next reconnect attempt; scheduleRetry doubles it and a successful setup
     * resets it to one second.
     */
    private long retryDelayMs = 1000;

    /**
     * True only between a launch that returned 0 and the next onPurchasesUpdated.
     */
    private MutableLiveData<Boolean> billingInProgress = new MutableLiveData<>();

    public BillingService(Context context) {
        this.context = context;

        // postValue is asynchronous, so the value stays null until the main loop runs; onResume
        // and launchBillingFlow both treat null as not in progress.
        billingInProgress.postValue(false);
        // Refresh isPremium when purchases or SkuDetails change
        isPremium.addSource(purchases, this::onPurchasesLoaded);
        isPremium.addSource(skuDetails, this::onSkuDetailsLoaded);
    }

    /**
     * Maps state 1 to PURCHASED and 2 to PENDING; any other value, including 0, yields
     * UNSPECIFIED.
     */
    public static @NonNull String getPurchaseState(Purchase purchase) {
        switch (purchase.getPurchaseState()) {
            case 1:
                return "PURCHASED";
            case 2:
                return "PENDING";
            default:
                return "UNSPECIFIED";
        }
    }

    private void onSkuDetailsLoaded(List<SkuDetails> skuDetails) {
        refreshPremiumState();
    }

    /**
     * Does nothing until both lookups have reported, then sets the flag only when it differs from
     * the current value, so observers are not re-notified with the same answer.
     */
    private void refreshPremiumState() {
        if (billingState.hasBoth()) {
            var isReady = billingState.isReady();
            if (isPremium.getValue() == null || isPremium.getValue() != isReady) {
                isPremium.setValue(isReady);
            }
        }
    }

    /**
     * Defers the catalogue request by one more main-loop turn instead of running it inside the
     * caller.
     */
    private void scheduleSkuFetch() {
        mainHandler.post(this::fetchAvailableSkus);
    }

    private void onPurchasesLoaded(List<Purchase> purchases) {
        refreshPremiumState();
    }

    private void querySkuDetails(List<String> skuNames) {
        // Start with SKUs found on the server
        var allSkus = new ArrayList<>(skuNames);

        // Make sure that we also have a local Premium record
        allSkus.add("full_version_upgrade");

        var params = SkuDetailsParams.newBuilder()
                .setType("inapp")
                .setSkusList(allSkus)
                .build();
        // The count logged covers only the server SKUs, not the added premium SKU.
        Log.d(TAG, String.format("Fetching SkuDetails for %d available SKUs", skuNames.size()));
        billingClient.querySkuDetailsAsync(params, this);
    }

    /**
     * Asks the catalogue for its games, maps each to its SKU and queries SkuDetails for them; the
     * result arrives in onSkuDetailsResponse.
     */
    private void fetchAvailableSkus() {
        Log.d(TAG, "Fetching list of available SKUs from store.example");
        skuService.listProducts(new ResultCallback<>() {
            @Override
            public void onResult(Result<List<GameEntry>> result) {
                if (result.isSuccess()) {
                    var skuList = result.getValue().stream().map(GameEntry::getSku).collect(Collectors.toList());
                    querySkuDetails(skuList);
                    Log.d(TAG, String.format("store.example returned %d available SKUs", skuList.size()));
                    for (var game : result.getValue()) {
                        Log.d(TAG, String.format("Available SKU: [%s] %s (%s)", game.getSku(), game.getTitle(), game.getPublisher()));
                    }
                } else {
                    Log.e(TAG, "Could not fetch SKUs list from store.example: " + result.getMessage());
                    // Response code 2: service unavailable
                    billingState.setSecondary(BillingResult.newBuilder().setResponseCode(2).build());
                    // Setting an empty list fires the mediator, so isPremium can still be decided
                    // once the purchase query has also reported.
                    skuDetails.setValue(new ArrayList<>());
                }
            }
        });
    }

    private void applyAcknowledged(Purchase purchase){
        mergePurchase(purchase);
    }

    /**
     * On code 0 the acknowledged purchase is merged on the main thread; any other code is only
     * logged and the purchase is not merged.
     */
    private void handleAcknowledgeResult(Purchase purchase, BillingResult result) {
        if (result.getResponseCode() == 0) {
            Log.d(TAG, String.format("Acknowledged purchase for '%s' [%s] ", String.join(", ", purchase.getSkus()), purchase.getPurchaseToken()));
            mainHandler.post(() -> applyAcknowledged(purchase));
        } else {
            logBillingError(result);
        }
    }

    private void retryConnection() {
        Log.i(TAG, "Retrying connection to the billing service.");
        billingClient.startConnection(this);
    }

    /**
     * Posts the attempt with the current delay, then doubles it up to 15 minutes: 1 s, 2 s, 4 s
     * and so on to 512 s, after which 1,024,000 ms is capped at 900,000 ms.
     */
    private void scheduleRetry() {
        mainHandler.postDelayed(this::retryConnection, retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, 15 * 60 * 1000);
    }

    /**
     * Purchased items that still need acknowledging are merged only after the acknowledge call
     * succeeds; already acknowledged or non-purchased (for example pending) items are merged right
     * away on the main thread.
     */
    private void handlePurchases(List<Purchase> update) {
        for (Purchase purchase : update) {
            if (purchase.getPurchaseState() == 1) {
                // Acknowledge the purchase if it hasn't already been acknowledged.
                if (!purchase.isAcknowledged()) {
                    var acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            result -> handleAcknowledgeResult(purchase, result));
                } else {
                    mainHandler.post(() -> applyPurchase(purchase));
                }
            } else {
                // Purchase status just changed
                mainHandler.post(() -> applyPurchase(purchase));
            }
        }
    }

    public void queryPurchases() {
        Log.d(TAG, "Fetching the current set of purchases");
        billingClient.queryPurchasesAsync("inapp", this);
    }

    /**
     * Returns any loaded purchase whose SKU list contains the SKU, or null when none matches or
     * purchases have not loaded yet.
     */
    @Nullable
    public Purchase findPurchase(String sku) {
        if (purchases.getValue() == null) return null;
        return purchases.getValue().stream().filter(p -> containsSku(sku, p))
                .findAny().orElse(null);
    }

    private static boolean containsSku(String sku, Purchase purchase) {
        return purchase.getSkus().contains(sku);
    }

    /**
     * Returns the first loaded SkuDetails whose SKU equals the argument, or null when none matches
     * or details have not loaded yet.
     */
    @Nullable
    public SkuDetails findSkuDetails(String sku) {
        if (skuDetails.getValue() == null) return null;
        return skuDetails.getValue().stream().filter(s -> matchesSku(sku, s))
                .findAny().orElse(null);
    }

    private static boolean matchesSku(String sku, SkuDetails skuDetails) {
        return skuDetails.getSku().equals(sku);
    }

    private static String getFirstSku(Purchase purchase) {
        return purchase.getSkus().get(0);
    }

    @NonNull
    private static Purchase asPurchase(Purchase purchase) {
        return purchase;
    }

    private void applyPurchase(Purchase purchase) {
        mergePurchase(purchase);
    }

    /**
     * Replaces the stored purchase that has the same first SKU, or adds the new one, then
     * publishes the list and a one-time event. Nothing happens before the first purchase query has
     * set the list.
     */
    private void mergePurchase(Purchase purchase) {
        if (purchases.getValue() != null) {
            // Combine purchases by SKU
            var map = purchases.getValue().stream().collect(Collectors.toMap(BillingService::getFirstSku, BillingService::asPurchase));
            map.put(getFirstSku(purchase), purchase);
            // The new list follows the map's value order, not the previous list order.
            purchases.setValue(new ArrayList<>(map.values()));
            purchaseEvents.setValue(new SingleUse<>(purchase));

            // The premium upgrade is not passed to the download manager; every other merged
            // purchase is, one main-loop turn later.
            if (!purchase.getSkus().contains("full_version_upgrade")) {
                mainHandler.post(() -> recordPurchase(purchase));
            }
        }
    }

    private void recordPurchase(Purchase purchase) {
        PurchaseManager.getInstance(context).startDownload(purchase);
    }

    private void logBillingError(BillingResult response) {
        Log.e(TAG, response.getResponseCode() + ": " + response.getDebugMessage());
    }

    public LiveData<SingleUse<Purchase>> getPurchaseEvents() {
        return purchaseEvents;
    }

    public List<Purchase> getPurchases() {
        return purchases.getValue();
    }

    public boolean isPurchased(String sku) {
        var purch = findPurchase(sku);
        return purch != null && purch.getPurchaseState() == 1;
    }

    public boolean isPending(String sku) {
        var purch = findPurchase(sku);
        return purch != null && purch.getPurchaseState() == 2;
    }

    /**
     * True for any known purchase whatever its state, so a pending purchase counts as owned,
     * unlike isPurchased.
     */
    public boolean isOwned(String sku) {
        var purch = findPurchase(sku);
        return purch != null;
    }

    public boolean isReady() {
        return this.billingClient.isReady();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "ON_RESUME");
        var inProgress = billingInProgress.getValue();
        // Skipped while a billing flow is in progress, because onPurchasesUpdated delivers that
        // result. Also skipped until BillingState reports both results.
        if (billingState.hasBoth() && (inProgress == null || !inProgress)) {
            queryPurchases();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "ON_DESTROY: Terminating connection to Google Play");
        billingClient.endConnection();
        // After this, isReady, queryPurchases and launchBillingFlow need onCreate to run again to rebuild
        // the client and the catalogue.
        billingClient = null;
        skuService = null;
    }

    /**
     * Creates a fresh catalogue and client each time; connection results arrive in
     * onBillingSetupFinished or onBillingServiceDisconnected.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "ON_CREATE");
        skuService = new ProductCatalog("http://store.example/v1");
        billingClient = BillingClient.newBuilder(this.context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "ON_PAUSE");
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "ON_START");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "ON_STOP");
    }

    /**
     * Each observe method ties the caller's observer to the owner's lifecycle through
     * LiveData.observe.
     */
    public void observePurchaseEvents(@NonNull LifecycleOwner owner,
            @NonNull Observer<? super SingleUse<Purchase>> onPurchaseEvent) {
        this.purchaseEvents.observe(owner, onPurchaseEvent);
    }

    public void observePurchases(@NonNull LifecycleOwner owner,
            @NonNull Observer<? super List<Purchase>> onBillingResult) {
        this.purchases.observe(owner, onBillingResult);
    }

    public void observePremium(@NonNull LifecycleOwner owner,
            @NonNull Observer<? super Boolean> observer) {
        this.isPremium.observe(owner, observer);
    }

    @Override
    public void onPurchasesUpdated(BillingResult response,
            List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated()");
        // Cleared before the result code is checked, so a failed or cancelled flow also ends the
        // in-progress state.
        billingInProgress.setValue(false);
        switch (response.getResponseCode()) {
            case 0:
                if (purchases == null) {
                    Log.e(TAG, "onPurchasesUpdated() - purchase list was null");
                } else {
                    if (this.purchases.getValue() == null) {
                        // Purchases was called when there are not initialized yet, ignore
                        Log.d(TAG, "onPurchaseUpdated called but current list is null. Probably not initialised yet.");
                        return;
                    }

                    handlePurchases(purchases);
                }
                break;

            case 7:
                // Item already owned: reload the purchases and resume pending work
                queryPurchases();
                mainHandler.postDelayed(this::refreshLibrary, 1000);
                break;

            default:
                logBillingError(response);
                break;
        }
    }

    /**
     * Looks up the SkuDetails loaded earlier; without them no flow starts and only an error is
     * logged. A flow already in progress is logged but does not stop the launch.
     */
    public void launchBillingFlow(Activity activity, String sku) {
        var inProgress = billingInProgress.getValue();
        if (inProgress != null && inProgress) {
            Log.e(TAG, "Billing is already in progress");
        }
        var details = findSkuDetails(sku);
        if (details != null) {
            BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(details)
                            .build();
            BillingResult response = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (response.getResponseCode() == 0) {
                // Set only when the launch returns 0. onPurchasesUpdated clears it.
                billingInProgress.setValue(true);
            } else {
                Log.e(TAG, "Billing failed: " + response.getDebugMessage());
            }
        } else {
            Log.e(TAG, String.format("SKU %s was not found.", sku));
        }
    }


    @Override
    public void onBillingSetupFinished(BillingResult response) {
        Log.d(TAG, "onBillingSetupFinished()");
        if (response.getResponseCode() == 0) {
            // Goes through two main-loop hops (this post, then scheduleSkuFetch's post) before the
            // catalogue request starts, while the purchase query is issued right away.
            mainHandler.post(this::scheduleSkuFetch);
            queryPurchases();
            // A successful connection resets the backoff, so a later disconnect retries after one
            // second again.
            retryDelayMs = 1000;
        } else {
            // Since Google Play could not initialize, this prevents us from knowing which
            // SKUs the user has purchased.
            // Instead we should retry the connection after some time.
            billingState.prepare();
            if (skuDetails.getValue() == null) {
                skuDetails.setValue(new ArrayList<>());
            }
            if (purchases.getValue() == null) {
                purchases.setValue(new ArrayList<>());
            }
            logBillingError(response);
            scheduleRetry();
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult response,
            List<Purchase> purchases) {
        Log.d(TAG, "onQueryPurchasesResponse()");
        // The result is recorded before setValue because setting purchases triggers
        // refreshPremiumState, which must already see this result.
        billingState.setPrimary(response);
        if (response.getResponseCode() == 0) {
            this.purchases.setValue(purchases);
        } else {
            logBillingError(response);
            this.purchases.setValue(new ArrayList<>());
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult response,
            List<SkuDetails> details) {
        // Recorded before skuDetails changes for the same reason as in onQueryPurchasesResponse:
        // the mediator reads billingState as soon as the list is set.
        billingState.setSecondary(response);
        if (response.getResponseCode() == 0) {
            if (details == null) {
                Log.d(TAG, "No SkuDetails returned. List was null.");
                skuDetails.setValue(new ArrayList<>());
            } else {
                Log.d(TAG, String.format("Retrieved SkuDetails for %d available SKUs", details.size()));
                skuDetails.setValue(details);
            }
        } else {
            logBillingError(response);
            skuDetails.setValue(new ArrayList<>());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.e(TAG, "Unable to connect to the billing service");
        // Every disconnect schedules one reconnect with the current backoff delay.
        scheduleRetry();
    }

    /**
     * Runs one second after an already-owned response, after the purchase query has been started.
     */
    private void refreshLibrary() {
        PurchaseManager.getInstance(context).resumeInstalls();
    }
}
