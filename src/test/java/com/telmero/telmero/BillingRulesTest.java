/*
 * Runs BillingService, PurchaseManager and ProductCatalog against BillingClient state set through
 * StoreStandIn and a local HTTP server. The tests check pending and duplicate downloads, how
 * purchase updates merge, the one-second retry after a failed setup, and the rejection of
 * catalogue answers.
 */
package com.telmero.telmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StoreStandIn;
import com.sun.net.httpserver.HttpServer;
import com.telmero.telmero.billing.BillingService;

import app.billing.ProductCatalog;
import app.billing.Result;
import app.events.PurchaseManager;
import app.model.GameEntry;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        PurchaseManager.registerDownloadReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // "com.telmero.telmero.DOWNLOAD_STARTED" with sku "now" is recorded as
                // "DOWNLOAD_STARTED now".
                broadcasts.add(intent.getAction().replace("com.telmero.telmero.", "") + " " + intent.getStringExtra("sku"));
            }
        });
    }

    /**
     * Uses the billing library's response codes: 0 is OK, 1 is USER_CANCELED, 3 is
     * BILLING_UNAVAILABLE and 7 is ITEM_ALREADY_OWNED.
     */
    private static BillingResult code(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A billing service run by its own lifecycle, connected to the stand-in store. */
    private static BillingService connected() throws Exception {
        BillingService billing = TestApp.app().getBillingService();
        // The one-slot array lets the owner lambda return a registry that is created after it.
        LifecycleRegistry[] lifecycle = new LifecycleRegistry[1];
        LifecycleOwner owner = () -> lifecycle[0];
        // createUnsafe skips the main-thread checks, so the registry can be driven straight from
        // the test thread.
        LifecycleRegistry registry = lifecycle[0] = LifecycleRegistry.createUnsafe(owner);
        registry.addObserver(billing);
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // Moving to ON_CREATE is what sets the observing service to work, and a non-null purchase
        // list marks the first load as done.
        TestApp.waitFor(() -> billing.getPurchases() != null);
        return billing;
    }

    /**
     * Each purchase becomes "sku:state". Sorting makes the assertions independent of the service's
     * list order.
     */
    private static List<String> skus(List<Purchase> purchases) {
        List<String> skus = new ArrayList<>();
        purchases.forEach(p -> skus.add(p.getSkus().get(0) + ":" + p.getPurchaseState()));
        skus.sort(null);
        return skus;
    }

    @Test
    public void pendingPurchasesWaitAndTheQueueTakesEachSkuOnce() throws Exception {
        PurchaseManager manager = PurchaseManager.getInstance(context);
        // JSON state 4 is a pending purchase. It is announced as PURCHASE_PENDING and never starts
        // a download.
        manager.startDownload(new Purchase(new JSONObject().put("productId", "later").put("purchaseState", 4).toString(), ""));
        manager.startDownload(StoreStandIn.purchase("now"));
        // The same SKU queued twice must start only one download.
        manager.startDownload(StoreStandIn.purchase("now"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("PURCHASE_PENDING later", "DOWNLOAD_STARTED now"), broadcasts);
        assertTrue(manager.isDownloading("now"));
        assertFalse(manager.isDownloading("later"));
        // The started service carries the purchase's JSON. The null that follows proves that no
        // second service was started.
        assertEquals("now", new JSONObject(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringExtra("purchase")).getString("productId"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // demo_free is priced "Free" even though no details were registered for it.
        assertEquals("Free", manager.getPrice("demo_free"));
    }

    @Test
    public void purchaseUpdatesMergeBySkuAndOtherAnswersLeaveThePurchases() throws Exception {
        StoreStandIn.own("owned");
        BillingService billing = connected();
        Purchase pending = new Purchase(new JSONObject().put("productId", "owned").put("purchaseState", 4).toString(), "");

        // The pending "owned" replaces the owned purchase of the same SKU, giving state 2, and
        // "fresh" is added with state 1.
        billing.onPurchasesUpdated(code(0), List.of(pending, StoreStandIn.purchase("fresh")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("fresh:1", "owned:2"), skus(billing.getPurchases()));
        assertTrue(billing.isPending("owned"));

        // A cancelled update with a null list leaves the merged purchases as they were.
        billing.onPurchasesUpdated(code(1), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("fresh:1", "owned:2"), skus(billing.getPurchases()));

        // Already owned makes the service reload the store's purchases. That drops "fresh", which
        // the store never owned, and returns "owned" to purchased.
        billing.onPurchasesUpdated(code(7), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an owned item reloads the store's purchases", List.of("owned:1"), skus(billing.getPurchases()));
    }

    @Test
    public void aFailedSetupKeepsWhatWasLoadedAndRetriesAfterASecond() throws Exception {
        StoreStandIn.own("owned");
        BillingService billing = connected();
        // "later" is owned only after the first load, so it appears only if purchases are
        // reloaded.
        StoreStandIn.own("later");

        // At 900 ms the failed setup has kept the earlier list. By 1100 ms the retry has loaded
        // both purchases.
        billing.onBillingSetupFinished(code(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(List.of("owned:1"), skus(billing.getPurchases()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("later:1", "owned:1"), skus(billing.getPurchases()));
    }

    @Test
    public void theCatalogueRefusesAnswersItCannotRead() throws Exception {
        // Port 0 picks a free port. The one-slot body lets each request receive whatever the test
        // set last.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String[] body = { "" };
        server.createContext("/v1/listproducts.php", exchange -> {
            byte[] bytes = body[0].getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            ProductCatalog catalog = new ProductCatalog("http://localhost:" + server.getAddress().getPort() + "/v1");
            List<Result<List<GameEntry>>> results = new ArrayList<>();

            // A plist without a products key must fail with this exact message.
            body[0] = "<plist><dict><key>other</key><array/></dict></plist>";
            catalog.listProducts(results::add);
            TestApp.waitFor(() -> results.size() == 1);
            assertFalse(results.get(0).isSuccess());
            assertEquals("Products list is not formatted correctly", results.get(0).getMessage());

            // A well-formed product with type 0 is still refused. Changed to type 2, the same
            // product is accepted, and isSingle is true.
            body[0] = "<plist><dict><key>products</key><array><dict><key>sku_id</key><string>x</string>"
                    + "<key>publisher</key><string>p</string><key>title</key><string>t</string>"
                    + "<key>description</key><string>d</string><key>product_type_id</key><integer>0</integer>"
                    + "<key>new_release</key><false/></dict></array></dict></plist>";
            catalog.listProducts(results::add);
            TestApp.waitFor(() -> results.size() == 2);
            assertFalse("a product of no known type", results.get(1).isSuccess());

            body[0] = body[0].replace("<integer>0</integer>", "<integer>2</integer>");
            catalog.listProducts(results::add);
            TestApp.waitFor(() -> results.size() == 3);
            assertTrue(results.get(2).getValue().get(0).isSingle());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
