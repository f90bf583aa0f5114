/*
 * Shared setup for the screen tests: reset() clears the singletons a previous test's application
 * created and empties the catalogue that StoreServer serves, and the helpers build game folders,
 * wait on background work and click list rows. The products folder and the server are made on the
 * first reset and kept for later tests, while each reset deletes only the folder's contents. Tests
 * call reset() from their setUp before building any activity, so app() then creates the App for
 * the current test's application.
 */
package com.telmero.telmero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.android.billingclient.api.StoreStandIn;
import com.dd.plist.NSDictionary;
import com.telmero.telmero.system.App;

import app.events.AppContextHolder;
import app.events.PurchaseManager;
import app.model.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

/**
 * What every test of the app's screens shares: a fresh app, the stand-in store with an empty
 * catalogue, and the games a test puts in place.
 */
public final class TestApp {
    /**
     * Created on the first reset and never replaced, because StoreServer was started on this
     * folder.
     */
    private static File products;

    /** Forgets the singletons that the last test's application made, and empties the stores. */
    public static void reset() throws Exception {
        // Each of these keeps its singleton in a static field named instance; nulling it makes the
        // next access build a new one for the current test's application.
        for (Class<?> type : new Class<?>[] { App.class, SettingsStore.class, PurchaseManager.class }) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // AppContextHolder's static appContext is cleared in the same way, so no context from an
        // earlier test is reused.
        Field context = AppContextHolder.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, null);
        StoreStandIn.reset();
        if (products == null) {
            products = Files.createTempDirectory("products").toFile();
            StoreServer.start(products);
        }
        // Empties the catalogue but keeps the folder the server serves.
        for (File product : products.listFiles())
            deleteTree(product);
    }

    public static App app() {
        return App.getOrCreateInstance(RuntimeEnvironment.getApplication());
    }

    /** The stand-in store's folder of products. */
    public static File products() {
        return products;
    }

    /**
     * Deletes depth first, since File.delete removes a folder only when it is empty; a failed
     * delete is ignored.
     */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    /** Runs the main looper until the condition holds, giving background work up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep each, about ten seconds plus the time the idle calls
        // take.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The core's whole state, as a snapshot it writes. */
    public static byte[] coreState() throws Exception {
        File snapshot = File.createTempFile("state", ".szx");
        // saveSnapshot reports failure by returning false, turned here into an assertion error.
        if (!app().saveSnapshot(snapshot.getPath()))
            throw new AssertionError("the core wrote no snapshot");
        return Files.readAllBytes(snapshot.toPath());
    }

    /** Clicks the detail screen's row with the given title. */
    public static void clickRow(ListView list, String title) {
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        for (int i = 0; i < rows.getWrappedAdapter().getCount(); i++) {
            GameDetailFragment.ViewHolder row = (GameDetailFragment.ViewHolder) rows.getWrappedAdapter().getView(i, null, list).getTag();
            if (row.title.getText().toString().equals(title)) {
                // The wrapped adapter's index i sits after the header views, so the click position
                // adds the header count while the id stays i.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** A game folder with a Config.plist of the given keys, and the game file itself. */
    public static File game(File folder, String fileName, Map<String, Object> config) throws IOException {
        // The folder is named like the game file and holds it, as in Knight.tzx/Knight.tzx beside
        // Knight.tzx/Config.plist.
        File game = new File(folder, fileName);
        game.mkdirs();
        Files.write(new File(game, fileName).toPath(), ("tape of " + fileName).getBytes());
        Files.write(new File(game, "Config.plist").toPath(), NSDictionary.fromJavaObject(config).toXMLPropertyList().getBytes());
        return game;
    }
}
