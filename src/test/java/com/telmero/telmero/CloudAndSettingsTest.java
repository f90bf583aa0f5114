/*
 * Drives the settings, emulator, game list and folder chooser screens under Robolectric. The tests
 * link cloud storage, save a slot and load it back, and check that cloud errors arrive as failed
 * results. They also check that settings reach SettingsStore, that a games folder can be picked by
 * path or as a document tree, and how storage permission answers are read.
 */
package com.telmero.telmero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import app.cloud.CloudResult;
import app.cloud.CloudStorage;
import app.model.GameData;
import app.model.GameDataArchive;
import app.model.SettingsStore;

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
public class CloudAndSettingsTest {
    private File cloud;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        cloud = Files.createTempDirectory("cloud").toFile();
        // Cloud storage keeps its files under this temporary folder, so saved slots can be found
        // on disk.
        System.setProperty("dropbox.standin.root", cloud.getPath());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Ime");
        // Every test starts with one purchased game, Chuckie.tzx, whose title is Chuckie.
        TestApp.game(new File(TestApp.app().getPurchasedGamesDir()), "Chuckie.tzx", Map.of("gameTitle", "Chuckie"));
    }

    /**
     * Finds the preference's row by identity in the list adapter and clicks it as a user would. It
     * then drains the main looper, so handlers run before the test continues.
     */
    private static void click(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The game is loaded into the core before the emulator screen is started for the same file
     * name. Two seconds of looper time let the screen start up.
     */
    private static ZxDisplayActivity play() {
        TestApp.app().loadGame("Chuckie.tzx", 0, null, app.model.SpectrumModel.ZX_48K, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZxDisplayActivity.class).putExtra("gameFileName", "Chuckie.tzx");
        ZxDisplayActivity emulator = Robolectric.buildActivity(ZxDisplayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return emulator;
    }

    /**
     * Opens the slot dialog from the given menu item and waits until row 4 is enabled before
     * clicking it.
     */
    private static void chooseCloudSlot(ZxDisplayActivity emulator, int menuItem) throws Exception {
        shadowOf(emulator).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment slots = (DialogFragment) emulator.getFragmentManager().findFragmentByTag("selectGameSlotDlg");
        ListView list = ((AlertDialog) slots.getDialog()).getListView();
        TestApp.waitFor(() -> list.getAdapter().isEnabled(4));
        list.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCloudAccountLinksSavesASlotAndLoadsItBackThenUnlinks() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        CloudStorage storage = TestApp.app().getStorage();
        click(controller.get(), "dropbox");
        // Linking takes effect across the screen's pause and resume.
        controller.pause().resume();
        assertTrue(storage.isLinked());
        assertEquals("Linked. Tap to unlink.", controller.get().findPreference("dropbox").getSummary().toString());

        ZxDisplayActivity emulator = play();
        // The core state is captured before saving. The poke afterwards changes memory, so
        // equality at the end holds only if the load really restored the slot.
        byte[] saved = TestApp.coreState();
        chooseCloudSlot(emulator, R.id.action_save_game);
        TestApp.waitFor(() -> new File(cloud, "local-account/Saved Games/Chuckie (1).szx").isFile());

        TestApp.app().enterPoke(new app.model.Poke(30000, 9));
        chooseCloudSlot(emulator, R.id.action_load_game);
        // The dialog's removal marks the load from the cloud slot as finished.
        TestApp.waitFor(() -> emulator.getFragmentManager().findFragmentByTag("selectGameSlotDlg") == null);
        assertArrayEquals(saved, TestApp.coreState());

        // Clicking the linked preference a second time unlinks the account.
        click(controller.get(), "dropbox");
        assertFalse(storage.isLinked());
    }

    @Test
    public void cloudFailuresComeBackAsResults() throws Exception {
        CloudStorage storage = TestApp.app().getStorage();
        GameData game = GameDataArchive.loadGameData("Chuckie.tzx");
        List<CloudResult<?>> results = new ArrayList<>();
        storage.upload(game, File.createTempFile("slot", ".szx"), results::add);
        TestApp.waitFor(() -> results.size() == 1);
        // Uploading before any link must fail through the callback rather than throw.
        assertFalse("not linked", results.get(0).isSuccess());

        storage.startAuth(RuntimeEnvironment.getApplication());
        assertTrue(storage.finishAuth(RuntimeEnvironment.getApplication()));
        // A sign-in finishes only once, so the second finishAuth is false.
        assertFalse("a sign-in finishes once", storage.finishAuth(RuntimeEnvironment.getApplication()));
        storage.fetchModifiedDate(game, results::add);
        storage.download(game, results::add);
        // Once linked, with nothing saved yet, both fetching the date and downloading come back as
        // failures.
        TestApp.waitFor(() -> results.size() == 3);
        assertFalse("nothing saved yet", results.get(1).isSuccess());
        assertFalse(results.get(2).isSuccess());
    }

    @Test
    public void settingsReachWhatReadsThem() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsStore store = SettingsStore.getInstance(settings);
        // The defaults are 1 and 4.
        assertEquals(1, store.getBorderSize());
        assertEquals(4, store.getThumbpadSensitivity());

        ((ListPreference) settings.findPreference("border_size")).setValue("2");
        ((ListPreference) settings.findPreference("thumbpadSensitivity")).setValue("6");
        click(settings, "bw_tv_mode");
        click(settings, "enableDynamicPatches");

        // Values set as the strings "2" and "6" are read back by the store as ints. The two clicks
        // turn black-and-white TV mode on and dynamic patches off, so patches start enabled.
        assertEquals(2, store.getBorderSize());
        assertEquals(6, store.getThumbpadSensitivity());
        assertTrue(store.isBwTvMode());
        assertFalse(store.isDynamicPatchesEnabled());
    }

    @Test
    public void aPickedGamesFolderIsStoredAndListed() throws Exception {
        // Picking a folder needs the upgrade. The wait below ends once the game list's billing
        // load has stored the entitlement.
        com.android.billingclient.api.StoreStandIn.own("full_version_upgrade");
        File folder = Files.createTempDirectory("picked").toFile();
        new File(folder, "Games").mkdir();
        Files.write(new File(folder, "Games/Mango.tap").toPath(), "a tape".getBytes());
        GameListActivity gameList = Robolectric.buildActivity(GameListActivity.class).setup().get();
        TestApp.waitFor(() -> TestApp.app().isUpgraded());

        Intent pick = new Intent(RuntimeEnvironment.getApplication(), DirectoryChooserActivity.class)
                .putExtra("directory_name", "Telmero").putExtra("initial_directory", folder.getPath());
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, pick).setup().get();
        chooser.getListView().performItemClick(null, 2, 2);
        chooser.getListView().performItemClick(null, 0, 0);
        // Result code 1 is Activity.RESULT_FIRST_USER, which is what the settings screen is given
        // with request code 1.
        assertEquals(1, shadowOf(chooser).getResultCode());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.onActivityResult(1, 1, shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(new File(folder, "Games").getPath(), TestApp.app().getUserGamesFolder().getPath());
        ListView list = gameList.findViewById(android.R.id.list);
        // The picked folder's tape becomes the third row, titled from its file name without the
        // extension.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Mango", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.gameTitleLabel)).getText().toString());

        // No provider answers this URI in this test. The folder is refused with an alert, and the
        // earlier choice stands.
        settings.onActivityResult(3, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://com.example.documents/document/x")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("an invalid folder is refused", org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(new File(folder, "Games").getPath(), TestApp.app().getUserGamesFolder().getPath());
    }

    /** A documents provider over a local folder: a document's id is its path below the folder. */
    public static class FolderDocuments extends ContentProvider {
        /**
         * Static, so each test can point the provider at a new folder before it is queried.
         */
        static File root;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            File document = new File(root, DocumentsContract.getDocumentId(uri));
            // A URI ending in "children" lists the document's contents; any other URI returns the
            // document itself. A missing document gives an empty cursor.
            File[] rows = uri.getLastPathSegment().equals("children") ? document.listFiles() : new File[] { document };
            for (File row : rows != null && document.exists() ? rows : new File[0]) {
                List<Object> values = new ArrayList<>();
                // Columns other than name and type get the path below root. root/Games/Mango.tap
                // gives "Games/Mango.tap", which is also its document id.
                for (String column : projection)
                    values.add(column.equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? row.getName()
                            : column.equals(DocumentsContract.Document.COLUMN_MIME_TYPE)
                                    ? (row.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream")
                                    : root.toPath().relativize(row.toPath()).toString());
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * Only queries are needed, so the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void aPickedDocumentTreeIsShownAndListed() throws Exception {
        com.android.billingclient.api.StoreStandIn.own("full_version_upgrade");
        FolderDocuments.root = Files.createTempDirectory("documents").toFile();
        new File(FolderDocuments.root, "Games").mkdir();
        Files.write(new File(FolderDocuments.root, "Games/Mango.tap").toPath(), "a tape".getBytes());
        // Registered under the same authority that the tree URI names.
        Robolectric.buildContentProvider(FolderDocuments.class).create("com.example.documents");
        GameListActivity gameList = Robolectric.buildActivity(GameListActivity.class).setup().get();
        TestApp.waitFor(() -> TestApp.app().isUpgraded());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.example.documents", "Games");
        // Request code 3 with a tree URI is accepted. The preference then shows the tree's name,
        // and the list shows its tape.
        settings.onActivityResult(3, android.app.Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Games", settings.findPreference("uploadedGamesFolder").getSummary().toString());
        ListView list = gameList.findViewById(android.R.id.list);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Mango", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.gameTitleLabel)).getText().toString());
    }

    @Test
    public void storagePermissionAnswersAreReadForTheStoragePermissionOnly() {
        String read = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        String camera = android.Manifest.permission.CAMERA;
        int granted = android.content.pm.PackageManager.PERMISSION_GRANTED;
        int denied = android.content.pm.PackageManager.PERMISSION_DENIED;
        // Granted is read only for the storage permission. The second case lists it twice, denied
        // and then granted, and is false. A grant of some other permission does not count.
        assertTrue(app.events.StoragePermissions.isStorageGranted(new String[] { camera, read }, new int[] { denied, granted }));
        assertFalse(app.events.StoragePermissions.isStorageGranted(new String[] { read, read }, new int[] { denied, granted }));
        assertFalse(app.events.StoragePermissions.isStorageGranted(new String[] { camera }, new int[] { granted }));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(app.events.StoragePermissions.hasStoragePermission(settings));
        app.events.StoragePermissions.requestStoragePermission(settings, 7);
        // The request asks for the read permission alone and passes the request code through.
        assertArrayEquals(new String[] { read }, shadowOf(settings).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read);
        assertTrue(app.events.StoragePermissions.hasStoragePermission(settings));
    }
}
