/*
 * Handles the outcome of one SKU download: it moves the SKU out of the manager's pending
 * collection into its failed or installed collection, saves that collection through SkuStorage and
 * broadcasts the result. Once nothing remains pending, it also broadcasts that the queue is empty.
 */
package com.telmero.telmero.system;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.telmero.telmero.model.SkuStorage;

class DownloadResultReceiver extends ResultReceiver {
    /**
     * Shared state: this receiver reads and changes the manager's pending, failed and installed
     * SKU collections.
     */
    final ShopManager manager;

    DownloadResultReceiver(ShopManager sm, Handler handler) {
        super(handler);
        manager = sm;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        final String sku = data.getString("sku");
        final SkuStorage skuStorage;

        Log.i(ShopManager.TAG, String.format("SKU '%s' has finished downloading.", sku));

        // Removed before branching, so the final empty check counts this SKU as done whether it
        // failed or succeeded.
        manager.pendingSkus.remove(sku);

        // A negative result code means the download failed
        if (resultCode < 0) {
            Log.i(ShopManager.TAG, String.format("SKU '%s' failed to download (error %d). Will try later.", sku, resultCode));
            manager.failedSkus.add(sku);

            // The whole failed collection is saved and then committed, not only this SKU.
            skuStorage = SkuStorage.getInstance(manager.context);
            skuStorage.saveFailedSkus(manager.failedSkus);
            skuStorage.commit();

            ShopManager.broadcast(manager, "com.telmero.telmero.DOWNLOAD_FAILED", sku);
        } else {
            Log.i(getClass().getName(), String.format("SKU '%s' is now installed.", sku));
            manager.installedSkus.add(sku);

            skuStorage = SkuStorage.getInstance(manager.context);
            skuStorage.saveInstalledSkus(manager.installedSkus);
            skuStorage.commit();

            ShopManager.broadcast(manager, "com.telmero.telmero.DOWNLOAD_SUCCESS", sku);
        }

        // Checked after every result, so with two pending SKUs the first result leaves one and the
        // second leaves zero, which sends DOWNLOAD_QUEUE_EMPTY.
        if (manager.pendingSkus.isEmpty()) {
            ShopManager.broadcast(manager, "com.telmero.telmero.DOWNLOAD_QUEUE_EMPTY", null);
        }
    }
}
