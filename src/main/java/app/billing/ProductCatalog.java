package app.billing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import c1.a_2;
import c1.c_2;
import c1.i_2;
import c1.r_2;
import c1.s_2;
import c1.v_2;

import app.model.GameEntry;

import app.loader.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import k1.e_2;

import r.d_2;
import r.g_2;
import r.h_2;
import r.l_2;

/**
 * Used to access the products in the catalog web service.
 */
public class ProductCatalog {
    private static final String TAG = "y";
    /**
     * Both clients are static and shared by every catalog instance; only the base URL differs
     * between instances.
     */
    private static final a_2 apiClient = new a_2();
    private static final v_2 requester = new v_2();
    private final String baseUrl;

    /**
     * listProducts posts every outcome through this so its callback runs on the main thread;
     * downloadReceipt calls its callback directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Base URL is the root of the web service.
    public ProductCatalog(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // Download a ZIP file for the given receipt and signature.
    public void downloadReceipt(String receipts, String signature,
                                File destDir, final ResultCallback<File> callback) {
        r_2 form = new r_2();
        // getBytes() uses the platform default charset before b_2.e encodes the receipt.
        form.a("receipt", b_2.e(receipts.getBytes()));
        form.a("signature", signature);
        // A random name keeps concurrent downloads into the same directory from overwriting each
        // other.
        final File zipFile = new File(destDir, UUID.randomUUID().toString() + ".zip");
        postForm(buildUrl("/download.php"), form, new i_2(zipFile) {
            @Override
            public void G(int statusCode, e_2[] headers, Throwable throwable,
                          File response) {
                callback.onResult(new Result<File>(statusCode, throwable.getMessage(), throwable));
            }

            @Override
            public void H(int statusCode, e_2[] headers, File response) {
                callback.onResult(new Result<File>(response));
                // The file is deleted as soon as the callback returns, so the callback must read
                // or copy it before returning.
                if (!response.delete()) {
                    Log.w(TAG, "Failed to remove downloaded file, " + response.getName());
                }
            }
        });
    }

    // Retrieve a list of products from the catalog.
    public void listProducts(final ResultCallback<List<GameEntry>> callback) {
        r_2 form = new r_2("rn", String.valueOf(8));
        final List<GameEntry> products = new ArrayList<>();
        postRequest(buildUrl("/listproducts.php"), form, new c_2() {
            @Override
            public void x() {
                C(true);
                super.x();
            }

            @Override
            public void t(final int statusCode, e_2[] headers, byte[] response, final Throwable t) {
                mainHandler.post(() -> reportFailure(callback, statusCode, t));
            }

            @Override
            public void y(int statusCode, e_2[] headers, byte[] responseBody) {
                try {
                    g_2 productsJson = (g_2) l_2.b(responseBody);
                    // A body without a products key is reported as a 400 format error, not an
                    // exception.
                    if (!productsJson.n("products")) {
                        mainHandler.post(() -> reportFormatError(callback));
                        return;
                    }
                    d_2 jsonArray = (d_2) productsJson.get("products");

                    for (r.i_2 jsonElement : jsonArray.m()) {
                        // Array elements that are not JSON objects are skipped without error.
                        if (jsonElement instanceof g_2) {
                            g_2 obj = (g_2) jsonElement;

                            // product_type_id is 1-based: id 1 maps to GameType.values()[0]; 0 or
                            // an id past the last type throws and is reported as a 500 by the
                            // catch.
                            GameEntry product = new GameEntry(
                                    obj.p("sku_id").toString(),
                                    obj.p("publisher").toString(),
                                    obj.p("title").toString(),
                                    obj.p("description").toString(),
                                    GameEntry.GameType.values()[((h_2) obj.p("product_type_id")).p() - 1],
                                    ((h_2) obj.p("new_release")).m());

                            products.add(product);
                        }
                    }
                    // The list is only delivered once the whole array is built; any exception
                    // drops the partial list.
                    mainHandler.post(() -> reportSuccess(callback, products));
                } catch (final Exception e) {
                    // Any exception from parsing, casting or building entries becomes a 500 result
                    // carrying its message.
                    mainHandler.post(() -> reportException(callback, e));
                }
            }

            private void reportException(ResultCallback<List<GameEntry>> callback, Exception ex) {
                callback.onResult(new Result<>(500, ex.getMessage(), ex));
            }

            private void reportSuccess(ResultCallback<List<GameEntry>> callback, List<GameEntry> products) {
                callback.onResult(new Result<>(products));
            }

            private void reportFormatError(ResultCallback<List<GameEntry>> callback) {
                callback.onResult(new Result<>(400, "Products list is not formatted correctly", null));
            }

            private void reportFailure(ResultCallback<List<GameEntry>> callback, int statusCode, Throwable t) {
                callback.onResult(new Result<>(statusCode, t.getMessage(), t));
            }
        });
    }

    private static void postRequest(String url, r_2 params, c_2 h) {
        apiClient.e(url, params, h);
    }

    private String buildUrl(String endpoint) {
        // Plain concatenation: endpoints begin with "/", so baseUrl must not end with one.
        return baseUrl + endpoint;
    }

    private static void postForm(String url, r_2 params, s_2 h) {
        requester.m(null, url, null, params, "application/x-www-form-urlencoded", h);
    }
}
