/*
 * Robolectric tests for the game list, which merges purchased games with tape files from the
 * uploaded games folder behind a shop row at position 0. setUp resets TestApp, stores two
 * purchased games and points "uploadedGamesFolder" at a temp folder holding one tape and one text
 * file. The list's adapter is set after setup() returns, so tests poll for it with TestApp.waitFor
 * and idle the main looper before checking. The upgrade decides whether games are listed at all.
 * The migration tests place old game data in the app's "game_data" directory and check that setup
 * moves it once behind a progress dialog, and runs again if it fails.
 */
package com.telmero.telmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.StoreStandIn;
import com.telmero.telmero.system.App;

import app.model.GameData;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameListTest {
    /**
     * The Robolectric application, used for preferences and for the app's private directories.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        File purchased = new File(TestApp.app().getPurchasedGamesDir());
        TestApp.game(purchased, "The Zebra.tzx", Map.of("gameTitle", "The Zebra", "originalPublisher", "Zed Soft", "authors", "Ann Author"));
        TestApp.game(purchased, "Alpha.tap", Map.of("gameTitle", "Alpha"));
        File folder = Files.createTempDirectory("my-games").toFile();
        Files.write(new File(folder, "Mango.tap").toPath(), "a tape".getBytes());
        // The text file is never listed: with the upgrade, the list has the shop row plus three
        // games.
        Files.write(new File(folder, "notes.txt").toPath(), "not a game".getBytes());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("uploadedGamesFolder", folder.getPath()).commit();
    }

    /**
     * Polls until the adapter has been set, so that a test never reads an empty list.
     */
    private static ListView loadedList(GameListActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(android.R.id.list);
        TestApp.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Joins the title label and the publisher label with " / "; a game without a publisher gives,
     * for example, "Alpha / ".
     */
    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.gameTitleLabel)).getText() + " / "
                + ((TextView) view.findViewById(R.id.publisherLabel)).getText();
    }

    @Test
    public void withoutTheUpgradeOnlyTheShopRowIsListed() throws Exception {
        GameListActivity activity = Robolectric.buildActivity(GameListActivity.class).setup().get();
        ListView list = loadedList(activity);

        // A count of 1 is the shop row alone; none of the three games is shown.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
        assertFalse(TestApp.app().isUpgraded());
    }

    @Test
    public void theUpgradeBoughtThroughBillingListsPurchasedAndFolderGamesByTitle() throws Exception {
        StoreStandIn.own("full_version_upgrade");
        // The first list is created and destroyed only after it has shown the shop, so the second
        // list has to connect to billing again.
        ActivityController<GameListActivity> first = Robolectric.buildActivity(GameListActivity.class).setup();
        TestApp.waitFor(() -> TestApp.app().isShopVisible());
        first.destroy();
        GameListActivity activity = Robolectric.buildActivity(GameListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Four rows: the shop row at 0 plus the three games.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("a second list connects again", app.events.PurchaseManager.getInstance(activity).isBillingConnected());

        // Rows are sorted by title. "The Zebra" comes last and falls under Z in the sections, so a
        // leading "The" is not used for ordering or for the index.
        assertEquals("Alpha / ", row(list, 1));
        assertEquals("Mango / ", row(list, 2));
        assertEquals("The Zebra / Zed Soft", row(list, 3));
        assertEquals(View.GONE, activity.findViewById(R.id.imageView1).getVisibility());
        GameListAdapter adapter = (GameListAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("[A, M, Z]", java.util.Arrays.toString(adapter.getSections()));

        // Resetting TestApp again shows that the upgrade is still reported afterwards.
        TestApp.reset();
        assertTrue("the upgrade is kept across starts", TestApp.app().isUpgraded());
    }

    /**
     * Makes a "Saved.z80" directory holding a game_data.xml in the app's "game_data" directory,
     * the old layout that setup moves into getGameDataDir().
     */
    private static File oldGameData(Context context) throws Exception {
        File old = new File(context.getDir("game_data", Context.MODE_PRIVATE), "Saved.z80");
        old.mkdirs();
        Files.write(new File(old, "game_data.xml").toPath(), "<gameData/>".getBytes());
        return old;
    }

    @Test
    public void oldGameDataIsMigratedOnceBehindTheProgressDialog() throws Exception {
        StoreStandIn.own("full_version_upgrade");
        File old = oldGameData(context);
        TestApp.game(context.getDir("purchased_games", Context.MODE_PRIVATE), "Old.tzx", Map.of("gameTitle", "Old"));

        GameListActivity activity = Robolectric.buildActivity(GameListActivity.class).setup().get();
        // The progress dialog is there as soon as setup() returns, before the migration has
        // finished.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("GameListActivity.ProgressDialog"));
        App app = TestApp.app();
        TestApp.waitFor(app::isSetupComplete);
        // Idling after setup completes lets the dialog's dismissal and the list reload run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(new File(app.getGameDataDir(), "Saved.z80/game_data.xml").isFile());
        assertFalse(old.exists());
        assertNull(activity.getFragmentManager().findFragmentByTag("GameListActivity.ProgressDialog"));
        ListView list = activity.findViewById(android.R.id.list);
        // Five rows, the shop row plus four games; "Old" sorts between "Mango" and "The Zebra", so
        // it lands at position 3.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        assertEquals("the moved game is listed", "Old / ", row(list, 3));
        // A second list opened after a successful migration shows no progress dialog, so the
        // migration runs only once.
        GameListActivity again = Robolectric.buildActivity(GameListActivity.class).setup().get();
        assertNull(again.getFragmentManager().findFragmentByTag("GameListActivity.ProgressDialog"));
    }

    @Test
    public void aFailedMigrationRunsAgainWhenTheListOpensAgain() throws Exception {
        File old = oldGameData(context);
        // A plain file at the target path blocks the move, so setup stays incomplete and the old
        // directory stays in place.
        File inTheWay = new File(TestApp.app().getGameDataDir(), "Saved.z80");
        Files.write(inTheWay.toPath(), "a plain file".getBytes());
        GameListActivity first = Robolectric.buildActivity(GameListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(TestApp.app().isSetupComplete());
        assertTrue(old.exists());
        first.finish();

        // With the blocking file gone, the next list to open runs the migration again, and this
        // time it completes.
        inTheWay.delete();
        GameListActivity again = Robolectric.buildActivity(GameListActivity.class).setup().get();
        TestApp.waitFor(TestApp.app()::isSetupComplete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(new File(TestApp.app().getGameDataDir(), "Saved.z80/game_data.xml").isFile());
        assertNull(again.getFragmentManager().findFragmentByTag("GameListActivity.ProgressDialog"));
    }
}
