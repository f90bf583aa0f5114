/*
 * Runs the shop end to end against StoreServer, which serves product folders written under
 * TestApp.products(), and StoreStandIn, which holds prices, owned SKUs and the answer to the next
 * purchase. Each test writes its catalogue, opens the game list and clicks its first row to start
 * ShopActivity, then reads rows as a title plus a price or status. Buying goes through a product
 * page whose buy: link the web view client takes over. A purchase that starts a download runs
 * ShopDownloadService on the test thread, so installed files and lists can be checked straight
 * after.
 */
package com.telmero.telmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.StoreStandIn;
import com.dd.plist.NSDictionary;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Kept by openShop so that gameListTitles can read the list that opened the shop.
     */
    private GameListActivity gameList;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // pack_one is type 1, new, and ships games; single_two is type 2, not new, and has no
        // games folder, so its download fails until addGames adds one.
        product("pack_one", "Pack One", 1, true, true);
        product("single_two", "Single Two", 2, false, false);
        StoreStandIn.register("pack_one", "£1.99");
        StoreStandIn.register("single_two", "£0.99");
    }

    private static void product(String sku, String title, int type, boolean isNew, boolean withGames) throws Exception {
        File folder = new File(TestApp.products(), sku);
        folder.mkdirs();
        // product_type_id picks the section: type 2 shows under single games and type 1 does not,
        // as theShopListsTheCatalogueBySection checks.
        Files.write(new File(folder, "product.plist").toPath(), NSDictionary.fromJavaObject(Map.of(
                "publisher", "Zed Soft", "title", title, "description", "A game", "product_type_id", type,
                "new_release", isNew)).toXMLPropertyList().getBytes());
        if (withGames)
            addGames(sku, title);
    }

    private static void addGames(String sku, String title) throws Exception {
        // The games sit in a games folder inside the product, in the same layout TestApp.game()
        // gives installed games.
        TestApp.game(new File(TestApp.products(), sku + "/games"), title + ".tzx", Map.of("gameTitle", title));
    }

    private ShopActivity openShop() throws Exception {
        gameList = Robolectric.buildActivity(GameListActivity.class).setup().get();
        // The shop row appears only once the app has made the shop visible, so the click waits for
        // that.
        TestApp.waitFor(() -> TestApp.app().isShopVisible());
        ListView list = gameList.findViewById(android.R.id.list);
        // Row 0 of the game list is the shop row, which is why gameListTitles starts at 1.
        list.performItemClick(null, 0, 0);
        Intent shop = shadowOf(gameList).getNextStartedActivity();
        return Robolectric.buildActivity(ShopActivity.class, shop).setup().get();
    }

    private static List<String> shopRows(Activity shop) throws Exception {
        ListView list = shop.findViewById(android.R.id.list);
        // The adapter is set only after the catalogue loads in the background.
        TestApp.waitFor(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.gameTitleLabel)).getText() + " "
                    + ((TextView) row.findViewById(R.id.priceOrInstalledLabel)).getText());
        }
        return rows;
    }

    private static List<String> section(ShopActivity shop, ShopListFragment.GameSection section) throws Exception {
        // Section tabs are action bar navigation items in the enum's order, so ordinal() is the
        // tab index.
        shop.getActionBar().setSelectedNavigationItem(section.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        return shopRows(shop);
    }

    /** Buys through the product's page, as its buy: link does, and runs the download the purchase starts. */
    private void buy(ShopActivity shop, String title) throws Exception {
        buyOnItsPage(shop, title);
        // Robolectric records a started service without running it, so the download's intent is
        // taken and handled here by hand.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ShopDownloadService.class, download).create().get().onHandleIntent(download);
        // Lets the results the download posted reach the open lists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void buyOnItsPage(ShopActivity shop, String title) throws Exception {
        ListView list = shop.findViewById(android.R.id.list);
        TestApp.waitFor(() -> list.getAdapter() != null);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (((TextView) rows.getView(i, null, list).findViewById(R.id.gameTitleLabel)).getText().toString().equals(title))
                list.performItemClick(null, i, i);
        Intent page = shadowOf(shop).getNextStartedActivity();
        ShopItemActivity item = Robolectric.buildActivity(ShopItemActivity.class, page).setup().get();
        WebView web = item.findViewById(R.id.webView1);
        String sku = page.getStringExtra("skuId");
        // The product page is loaded by URL with the SKU as its first query parameter, followed by
        // more parameters.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://store.example/v1/showproduct.php?id=" + sku + "&"));

        // True means the app handles the buy: link itself instead of the web view loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "buy:" + sku));
        // Two seconds of looper time let the billing client's posted connection and purchase
        // answers arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private List<String> gameListTitles() throws Exception {
        ListView list = gameList.findViewById(android.R.id.list);
        // One second of looper time lets the list refresh after a purchase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestApp.waitFor(() -> list.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.gameTitleLabel)).getText().toString());
        return titles;
    }

    @Test
    public void theShopListsTheCatalogueBySection() throws Exception {
        ShopActivity shop = openShop();

        assertEquals("Shop", shop.getTitle().toString());
        // The shop opens on a section showing only new releases, so Single Two is absent until
        // ALL_GAMES is picked.
        assertEquals(List.of("Pack One £1.99"), shopRows(shop));
        assertEquals(List.of("Pack One £1.99", "Single Two £0.99"), section(shop, ShopListFragment.GameSection.ALL_GAMES));
        assertEquals(List.of("Single Two £0.99"), section(shop, ShopListFragment.GameSection.SINGLE_GAMES));
        assertEquals(List.of(), section(shop, ShopListFragment.GameSection.INSTALLED_GAMES));
    }

    @Test
    public void aBoughtGameDownloadsInstallsAndJoinsTheGameList() throws Exception {
        // Owning the upgrade lifts the game list's paywall, so the bought pack shows in the game
        // list afterwards.
        StoreStandIn.own("full_version_upgrade");
        // Without a set answer the billing flow answers cancelled and no download starts.
        StoreStandIn.answerNextPurchase("pack_one");
        ShopActivity shop = openShop();
        buy(shop, "Pack One");

        assertEquals(List.of("Pack One INSTALLED"), section(shop, ShopListFragment.GameSection.INSTALLED_GAMES));
        assertEquals(List.of("Pack One"), gameListTitles());
    }

    @Test
    public void aFailedDownloadShowsFailedAndIsRetried() throws Exception {
        StoreStandIn.answerNextPurchase("single_two");
        ShopActivity shop = openShop();
        section(shop, ShopListFragment.GameSection.ALL_GAMES);
        buy(shop, "Single Two");
        // The row reads FAILED because single_two has no games folder to download.
        assertEquals(List.of("Pack One £1.99", "Single Two FAILED"), shopRows(shop));
        assertFalse("another product is no upgrade", TestApp.app().isUpgraded());

        // With a games folder now in place, buying again retries the download and installs the
        // game.
        addGames("single_two", "Single Two");
        buy(shop, "Single Two");
        assertTrue(new File(TestApp.app().getPurchasedGamesDir(), "Single Two.tzx/Config.plist").isFile());
        assertEquals(List.of("Single Two INSTALLED"), section(shop, ShopListFragment.GameSection.INSTALLED_GAMES));
    }

    @Test
    public void aFreeProductIsGotWithoutBilling() throws Exception {
        product("demo_free", "Demo", 2, false, true);
        ShopActivity shop = openShop();
        // demo_free's row reads Free although no price was registered for it.
        assertEquals(List.of("Demo Free", "Pack One £1.99", "Single Two £0.99"), section(shop, ShopListFragment.GameSection.ALL_GAMES));
        buy(shop, "Demo");

        assertTrue(new File(TestApp.app().getPurchasedGamesDir(), "Demo.tzx/Config.plist").isFile());
        assertEquals(List.of("Demo INSTALLED"), section(shop, ShopListFragment.GameSection.INSTALLED_GAMES));
        // The free product never goes through billing, so PurchaseManager records no purchase for
        // it.
        assertFalse("no billing purchase", app.events.PurchaseManager.getInstance(shop).isPurchased("demo_free"));
    }

    @Test
    public void buyingTheUpgradeTurnsTheListsPaywallOff() throws Exception {
        // An installed game that the paywall hides until the upgrade is bought.
        TestApp.game(new File(TestApp.app().getPurchasedGamesDir()), "Kept.tzx", Map.of("gameTitle", "Kept"));
        product("full_version_upgrade", "Full version", 1, true, false);
        StoreStandIn.register("full_version_upgrade", "£2.99");
        StoreStandIn.answerNextPurchase("full_version_upgrade");
        ShopActivity shop = openShop();
        // Without the upgrade the game list shows no games, though Kept is installed.
        assertEquals(List.of(), gameListTitles());
        assertEquals(List.of("Full version £2.99", "Pack One £1.99"), shopRows(shop));
        buyOnItsPage(shop, "Full version");
        // The upgrade installs no games, so no download service is started.
        assertFalse("a purchase starts no download for the upgrade",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);

        assertTrue("the open list applies the purchase", TestApp.app().isUpgraded());
        ListView list = gameList.findViewById(android.R.id.list);
        // Two rows, the shop row and Kept, once the open list has taken the purchase.
        TestApp.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Kept"), gameListTitles());
    }
}
