/*
 * Sends form POSTs to a web service under baseUrl and reports each outcome through a
 * ResultCallback. listProducts posts through the shared asynchronous client, parses the body as a
 * property list, builds a GameEntry for each dictionary in its "products" array, and posts success
 * or error to the main thread through mainHandler. downloadReceipt Base64-encodes the receipt,
 * posts it with the signature through the shared synchronous client, and streams the reply into a
 * randomly named .zip in destDir. Both clients are static, so all instances share them.
 */
package app.billing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import app.model.GameEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import cz.msebera.android.httpclient.Header;

/**
 * Used to access the products in the catalog web service.
 */
public class ProductCatalog {
    private static final String TAG = "ProductCatalog";
    private static final AsyncHttpClient apiClient = new AsyncHttpClient();
    private static final SyncHttpClient requester = new SyncHttpClient();
    private final String baseUrl;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Base URL is the root of the web service.
    public ProductCatalog(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // Download a ZIP file for the given receipt and signature.
    public void downloadReceipt(String receipts, String signature,
                                File destDir, final ResultCallback<File> callback) {
        RequestParams form = new RequestParams();
        // getBytes() uses the platform default charset before Base64 encodes the receipt.
        form.put("receipt", Base64.encodeToString(receipts.getBytes(), Base64.NO_WRAP));
        form.put("signature", signature);
        final File zipFile = new File(destDir, UUID.randomUUID().toString() + ".zip");
        // The synchronous client runs the request on the calling thread, so this call blocks until
        // the handler below has run, and the callback fires on that same thread.
        postForm(buildUrl("/download.php"), form, new FileAsyncHttpResponseHandler(zipFile) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                          File response) {
                callback.onResult(new Result<File>(statusCode, throwable.getMessage(), throwable));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                // The callback must finish with the file before it returns, because the file is
                // deleted right after.
                callback.onResult(new Result<File>(response));
                if (!response.delete()) {
                    Log.w(TAG, "Failed to remove downloaded file, " + response.getName());
                }
            }
        });
    }

    // Retrieve a list of products from the catalog.
    public void listProducts(final ResultCallback<List<GameEntry>> callback) {
        RequestParams form = new RequestParams("rn", String.valueOf(8));
        // A new list per call, captured by the handler and filled only in onSuccess.
        final List<GameEntry> products = new ArrayList<>();
        postRequest(buildUrl("/listproducts.php"), form, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Handler methods then run on the client's pool thread rather than a looper
                // thread, which is why every result below is posted to mainHandler.
                setUsePoolThread(true);
                super.onStart();
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] response, final Throwable t) {
                mainHandler.post(() -> reportFailure(callback, statusCode, t));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // A root that is not a dictionary throws ClassCastException, which the catch
                    // reports as code 500.
                    NSDictionary productsJson = (NSDictionary) PropertyListParser.parse(responseBody);
                    // A missing "products" key sends only a 400 format error.
                    if (!productsJson.containsKey("products")) {
                        mainHandler.post(() -> reportFormatError(callback));
                        return;
                    }
                    NSArray jsonArray = (NSArray) productsJson.get("products");

                    // Elements that are not dictionaries are skipped without any error.
                    for (NSObject jsonElement : jsonArray.getArray()) {
                        if (jsonElement instanceof NSDictionary) {
                            NSDictionary obj = (NSDictionary) jsonElement;

                            // A missing key makes toString throw, and product_type_id is a 1-based
                            // index into GameType.values(): 1 picks the first constant, while 0 or
                            // a value above the constant count throws. Either exception discards
                            // the whole list and is reported as 500.
                            GameEntry product = new GameEntry(
                                    obj.objectForKey("sku_id").toString(),
                                    obj.objectForKey("publisher").toString(),
                                    obj.objectForKey("title").toString(),
                                    obj.objectForKey("description").toString(),
                                    GameEntry.GameType.values()[((NSNumber) obj.objectForKey("product_type_id")).intValue() - 1],
                                    ((NSNumber) obj.objectForKey("new_release")).boolValue());

                            products.add(product);
                        }
                    }
                    mainHandler.post(() -> reportSuccess(callback, products));
                } catch (final Exception e) {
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

            // Passes the HTTP status from the client unchanged, unlike reportException, which
            // always uses 500.
            private void reportFailure(ResultCallback<List<GameEntry>> callback, int statusCode, Throwable t) {
                callback.onResult(new Result<>(statusCode, t.getMessage(), t));
            }
        });
    }

    private static void postRequest(String url, RequestParams params, AsyncHttpResponseHandler h) {
        apiClient.post(url, params, h);
    }

    /**
     * Plain concatenation: a base without a trailing slash plus "/listproducts.php" yields one
     * separator, and a base ending in a slash yields two.
     */
    private String buildUrl(String endpoint) {
        return baseUrl + endpoint;
    }

    private static void postForm(String url, RequestParams params, ResponseHandlerInterface h) {
        // Null context and null headers, with the parameters sent as a URL-encoded form body.
        requester.post(null, url, null, params, "application/x-www-form-urlencoded", h);
    }
}
