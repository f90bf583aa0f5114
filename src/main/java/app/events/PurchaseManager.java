package app.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.telmero.telmero.R;
import com.telmero.telmero.ShopDownloadService;
import com.telmero.telmero.billing.BillingService;
import com.telmero.telmero.system.App;

import app.loader.SingleUse;
import app.model.SettingsStore;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an abstraction layer over the in-app billing service for installing and
 * registering custom content required when completing an IAP.
 */
public class PurchaseManager {
    /**
     * Built lazily by getInstance from the application context, so no activity is held here.
     */
    @SuppressLint("StaticFieldLeak")
    private static PurchaseManager instance;
    private static final String TAG = "PurchaseManager";

    private final Context context;
    private final Set<String> installedSkus;
    private final BillingService billingService;
    private final ResultReceiver resultReceiver;
    /**
     * SKUs handed to the download service and not yet reported back. Results are posted through
     * handler on the looper of the constructing thread, so this queue and both sets change on that
     * thread.
     */
    private final Set<String> downloadQueue = new HashSet<>();
    private final Handler handler;
    private Set<String> failedSkus = new HashSet<>();

    public PurchaseManager(Context appContext) {
        this.context = appContext;
        billingService = App.getOrCreateInstance(appContext).getBillingService();

        SettingsStore settingsStore = SettingsStore.getInstance(appContext);
        installedSkus = settingsStore.getDownloadedSkus();
        failedSkus = settingsStore.getFailedSkus();

        // An installed SKU whose file is missing from the games folder is marked failed so
        // retryFailedDownloads fetches it again. This is in memory only; it is saved on the next
        // write of the failed set.
        if (installedSkus.contains("doomdarksrevenge")) {
            String downloadPath = App.getOrCreateInstance(appContext).getPurchasedGamesDir();
            File doomdarkFile = new File(downloadPath, "Doomdarks Revenge.tzx");
            if (!doomdarkFile.exists()) {
                failedSkus.add("doomdarksrevenge");
            }
        }

        handler = new Handler();
        resultReceiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A negative resultCode means failure; anything else, including 0, counts as
                // installed.
                String sku = resultData.getString("sku");

                Log.i(TAG, String.format("SKU '%s' has finished downloading.", sku));
                // Removed before handling the outcome, so the empty check below sees the current
                // queue.
                downloadQueue.remove(sku);

                if (resultCode < 0) {
                    Log.i(TAG, String.format("SKU '%s' failed to download (error %d). Will try later.", sku, resultCode));
                    // Saved so it survives a restart. Until the next retry, isFailed keeps
                    // resumeInstalls from restarting it.
                    failedSkus.add(sku);
                    final SettingsStore settingsStore =
                            SettingsStore.getInstance(context);
                    settingsStore.setFailedSkus(failedSkus);
                    settingsStore.commit();
                    broadcast("com.telmero.telmero.DOWNLOAD_FAILED", sku);
                } else {
                    Log.i(TAG, String.format("SKU '%s' is now installed.", sku));
                    installedSkus.add(sku);
                    final SettingsStore settingsStore =
                            SettingsStore.getInstance(context);
                    settingsStore.setDownloadedSkus(installedSkus);
                    settingsStore.commit();
                    broadcast("com.telmero.telmero.DOWNLOAD_SUCCESS", sku);
                }

                if (downloadQueue.isEmpty()) {
                    broadcast("com.telmero.telmero.DOWNLOAD_QUEUE_EMPTY", null);
                }
            }
        };
    }

    /**
     * Register a broadcast receiver with the parameter intent filters filled in.
     *
     * @param context  An activity or application context
     * @param receiver A broadcast receiver that will raise entitlement events
     */
    public static void registerDownloadReceiver(Context context, BroadcastReceiver receiver) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.telmero.telmero.PURCHASE_PENDING");
        filter.addAction("com.telmero.telmero.DOWNLOAD_STARTED");
        filter.addAction("com.telmero.telmero.DOWNLOAD_SUCCESS");
        filter.addAction("com.telmero.telmero.DOWNLOAD_FAILED");
        context.registerReceiver(receiver, filter);
    }

    /**
     * setPackage limits delivery to this app's own receivers. The "sku" extra may be null.
     */
    private void broadcast(String action, String sku) {
        final Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("sku", sku);
        context.sendBroadcast(intent);
    }

    /**
     * Only the first caller's context is used; later ones are ignored.
     */
    public static PurchaseManager getInstance(Context context) {
        if (PurchaseManager.instance == null) {
            PurchaseManager.instance = new PurchaseManager(context.getApplicationContext());
        }
        return PurchaseManager.instance;
    }

    /**
     * Check for any new or outstanding purchases and try to resume game content installation.
     */
    public void resumeInstalls() {
        for (Purchase purchase : billingService.getPurchases()) {
            // Check for installs we might need to perform
            if (purchase.getSkus().contains("full_version_upgrade")) {
                continue;
            }

            // A multi-SKU purchase may call startDownload once per missing SKU. Repeats share the
            // first SKU and are dropped by the queue check.
            for (String sku : purchase.getSkus()) {
                if (!isInstalled(sku) && !isFailed(sku)) {
                    Log.i(TAG, "Found IAP purchased but not installed: " + String.join(", ", purchase.getSkus()));
                    startDownload(purchase);
                }
            }
        }

        retryFailedDownloads();
    }

    @SuppressLint("ApplySharedPref")
    protected void retryFailedDownloads() {
        // Clear and save before restarting, so new failures reported later land in a fresh set. A
        // SKU with no purchase and no "_free" suffix is dropped for good.
        final Set<String> failedCopy = new HashSet<>(failedSkus);
        failedSkus.clear();

        SettingsStore settingsStore =
                SettingsStore.getInstance(context);
        settingsStore.setFailedSkus(failedSkus);
        settingsStore.commit();

        for (String sku : failedCopy) {
            Purchase purchase = billingService.findPurchase(sku);
            if (purchase != null) {
                Log.i(TAG, "Restarting failed download for " + sku);
                startDownload(purchase);
            } else if (sku.endsWith("_free")) {
                //    Enqueue free download
                Log.i(TAG, "Restarting failed download for " + sku);
                startFreeDownload(sku);
            }
        }
    }

    public void startFreeDownload(String sku) {
        try {
            // Free SKUs have no store purchase, so a purchase record is built locally for the
            // download path.
            JSONArray skuArray = new JSONArray();
            skuArray.put(sku);
            JSONObject purchaseObject = new JSONObject();
            purchaseObject.put("orderId", 0);
            purchaseObject.put("productId", sku);
            purchaseObject.put("packageName", "com.telmero.telmero");
            purchaseObject.put("productIds", skuArray);
            purchaseObject.put("purchaseTime", 0);
            purchaseObject.put("purchaseState", 0);
            purchaseObject.put("developerPayload", "");
            purchaseObject.put("purchaseToken", "");
            Purchase purchase = new Purchase(purchaseObject.toString(), "");
            startDownload(purchase);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enqueue a download and installation of the content associated with a purchase.
     *
     * @param purchase The purchase to install content for
     */
    public void startDownload(Purchase purchase) {
        // The first SKU keys the queue and every broadcast; the purchase must list at least one.
        String sku = purchase.getSkus().get(0);

        // Pending purchases never enter the queue, so the next resumeInstalls checks them again.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Log.d(TAG, String.format("Not downloading SKU %s. Purchase is still PENDING", sku));
            broadcast("com.telmero.telmero.PURCHASE_PENDING", purchase.getSkus().get(0));
            return;
        }

        if (downloadQueue.contains(sku)) {
            Log.i(TAG, String.format("SKU %s is already in the download queue. Ignoring.", purchase.getSkus().get(0)));
            return;
        }

        Log.i(TAG, String.format("Downloading game data for %s", String.join(", ", purchase.getSkus())));
        // Queued before the service starts, so any result can find and remove its entry.
        downloadQueue.add(purchase.getSkus().get(0));
        broadcast("com.telmero.telmero.DOWNLOAD_STARTED", purchase.getSkus().get(0));

        ShopDownloadService.start(context, purchase.getOriginalJson(), purchase.getSignature(), resultReceiver);
    }

    /**
     * Get the formatted price for a product SKU
     *
     * @param sku SKU to query
     * @return A localized price of the skuId passed in.
     */
    public String getPrice(String sku) {
        // "_free" SKUs never consult billing. Other SKUs need loaded details, which isSkuAvailable
        // reports.
        if (sku.endsWith("_free")) {
            return context.getString(R.string.free_product);
        }
        return billingService.findSkuDetails(sku).getPrice();
    }

    /**
     * Owned but not yet purchased counts as pending; ownsFullVersion needs both.
     */
    public boolean hasPendingFullVersion() {
        return billingService.isOwned("full_version_upgrade") &&
                !billingService.isPurchased("full_version_upgrade");
    }

    public boolean ownsFullVersion() {
        return billingService.isOwned("full_version_upgrade") &&
                billingService.isPurchased("full_version_upgrade");
    }

    /**
     * Unregister a broadcast receiver which was registered with
     * {@link #registerDownloadReceiver(Context, BroadcastReceiver)}.
     * <p>
     * If registerDownloadReceiver is not called before unregisterDownloadReceiver will throw
     * {@link IllegalArgumentException}.
     *
     * @param context  An activity or application context
     * @param receiver A broadcast receiver that will raise download events
     */
    public static void unregisterDownloadReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * Ask the billing service to query purchases again.
     */
    public void refreshPurchases() {
        billingService.queryPurchases();
    }

    /**
     * Get the purchase of the full version upgrade.
     *
     * @return the full version purchase, or null if there is none.
     */
    public Purchase getFullVersionPurchase() {
        return billingService.findPurchase("full_version_upgrade");
    }

    public SkuDetails getFullVersionDetails() {
        return billingService.findSkuDetails("full_version_upgrade");
    }

    public boolean isFailed(String sku) {
        return this.failedSkus.contains(sku);
    }

    /**
     * @return true if the in-app billing service is ready.
     */
    public boolean isBillingConnected() {
        return this.billingService.isReady();
    }

    public boolean isSkuAvailable(String sku) {
        return this.billingService.findSkuDetails(sku) != null;
    }

    public boolean isDownloading(String sku) {
        return downloadQueue.contains(sku);
    }

    /**
     * Check if an SKU is already installed and available for app use.
     *
     * @param sku SKU to match
     * @return True if an entitlement exists, otherwise false
     */
    public boolean isInstalled(String sku) {
        return this.installedSkus.contains(sku);
    }

    /**
     * Check if an SKU's purchase is waiting for its payment.
     */
    public boolean isPending(String sku) {
        return billingService.isPending(sku);
    }

    /**
     * Check if an SKU is already purchased and available for installation.
     *
     * @param sku SKU to match
     * @return True if an entitlement exists, otherwise false
     */
    public boolean isPurchased(String sku) {
        return billingService.isPurchased(sku);
    }


    /**
     * Launches the purchase flow for the specified SKU
     *
     * @param activity activity to host the billing framework
     * @param sku      SKU to include in flow
     */
    public void launchPurchaseFlow(Activity activity, String sku) {
        this.billingService.launchBillingFlow(activity, sku);
    }

    public void observePurchaseUpdates(LifecycleOwner lifecycleOwner, Observer<? super SingleUse<Purchase>> observer) {
        this.billingService.observePurchaseEvents(lifecycleOwner, observer);
    }

    public void observePurchases(LifecycleOwner lifecycleOwner, Observer<? super List<Purchase>> observer) {
        this.billingService.observePurchases(lifecycleOwner, observer);
    }

    public void observePremium(LifecycleOwner lifecycleOwner, Observer<? super Boolean> observer) {
        this.billingService.observePremium(lifecycleOwner, observer);
    }

    /**
     * Runs the billing service with the owner's lifecycle and tells the observer whether billing is
     * ready.
     */
    public void observeConnection(LifecycleOwner lifecycleOwner, Observer<? super Boolean> observer) {
        lifecycleOwner.getLifecycle().addObserver(billingService);
        observePremium(lifecycleOwner, observer);
    }

    public boolean hasPurchases() {
        return getPurchases() != null && !getPurchases().isEmpty();
    }

    public List<Purchase> getPurchases() {
        return billingService.getPurchases();
    }
}
