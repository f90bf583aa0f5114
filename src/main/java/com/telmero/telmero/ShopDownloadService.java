/*
 * Runs one purchase download per intent on the IntentService worker. It reads the SKU from the
 * receipt JSON, has ProductCatalog fetch the receipt's content into the cache folder, then unzips
 * it into the purchased games folder. The receiver gets a bundle with the SKU and a code: 0 on
 * success, -1 when the download failed, -2 when the receipt has no productId, -3 when unpacking
 * failed.
 */
package com.telmero.telmero;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.telmero.telmero.system.App;

import app.billing.ProductCatalog;
import app.loader.ZipExtractor;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the games of a purchase receipt from the store and unpacks them into the purchased
 * games folder. The receiver hears the purchase's SKU, with a negative code when it failed.
 */
public class ShopDownloadService extends IntentService {
    private static final String TAG = ShopDownloadService.class.getSimpleName();

    public ShopDownloadService() {
        super(TAG);
    }

    /**
     * The purchase JSON and signature are passed on unchanged; a receiver must be given, since
     * every outcome is sent to it.
     */
    public static void start(Context context, String purchaseJson, String signature, ResultReceiver receiver) {
        Intent intent = new Intent(context, ShopDownloadService.class);
        intent.putExtra("purchase", purchaseJson);
        intent.putExtra("signature", signature);
        intent.putExtra("receiver", receiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String purchaseJson = intent.getStringExtra("purchase");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        Bundle result = new Bundle();
        try {
            result.putString("sku", new JSONObject(purchaseJson).getString("productId"));
        } catch (JSONException e) {
            Log.e(TAG, "Purchase receipt has no product", e);
            // The bundle is still empty here, so the receiver gets no SKU with code -2.
            receiver.send(-2, result);
            return;
        }
        String purchasedDir = App.getOrCreateInstance(this).getPurchasedGamesDir();
        new ProductCatalog("http://store.example/v1").downloadReceipt(purchaseJson,
                intent.getStringExtra("signature"), getCacheDir(), download -> {
                    int code = 0;
                    if (!download.isSuccess()) {
                        Log.e(TAG, "Download failed: " + download.getMessage());
                        code = -1;
                    } else {
                        try {
                            ZipExtractor.unzip(download.getValue().getPath(), purchasedDir);
                        } catch (IOException | SecurityException e) {
                            Log.e(TAG, "Could not unpack the download", e);
                            code = -3;
                        }
                    }
                    // Exactly one result is sent for each download attempt, whether it succeeded
                    // or not.
                    receiver.send(code, result);
                });
    }
}
