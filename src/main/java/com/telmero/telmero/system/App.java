/*
 * Keeps one process-wide App on the application context. Building it loads the native zxcore
 * library. The billing service, cloud storage, emulator delegate and core are each made on first
 * request under the object's lock. Loading a game resets the core, records currentGame and
 * currentFilePath, and hands over the game's settings through applyGameConfig before opening the
 * file. The upgrade is a stored entitlement that onPurchaseUpdated writes and isUpgraded reads.
 */
package com.telmero.telmero.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.billingclient.api.Purchase;
import com.telmero.telmero.GamesMigrationTask;
import com.telmero.telmero.R;
import com.telmero.telmero.SettingsActivity;
import com.telmero.telmero.ThemedWebViewActivity;
import com.telmero.telmero.billing.BillingService;
import com.telmero.telmero.swig.AxesLock;
import com.telmero.telmero.swig.CZxCoreFacade;
import com.telmero.telmero.swig.GameConfig;
import com.telmero.telmero.swig.PatchDef;
import com.telmero.telmero.swig.ThumbPadRotation;
import com.telmero.telmero.swig.vectorint;
import com.telmero.telmero.swig.vectorpatchdef;

import app.cloud.CloudStorage;
import app.cloud.DropboxStorage;
import app.events.AppContextHolder;
import app.events.GameCoreDelegate;
import app.files.FolderUtils;
import app.files.StorageLocation;
import app.loader.GameDataMigrator;
import app.model.Cheat;
import app.model.GameData;
import app.model.GameDataArchive;
import app.model.Poke;
import app.model.SettingsStore;
import app.model.SpectrumModel;

import java.io.File;
import java.util.List;

/**
 * The app's hub: its folders, the emulator core and the game running in it, the billing and
 * cloud services, the upgrade state, the first-run setup and the menu that every screen shares.
 */
public class App {
    /**
     * The same string is matched against each purchase's SKUs and also stored as the entitlement,
     * so one value both detects the upgrade and records it.
     */
    private static final String FULL_VERSION_SKU = "full_version_upgrade";

    /**
     * Only getOrCreateInstance assigns this, and always with the application context, never an
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static App instance;

    private final Context context;
    private final SettingsStore settings;
    private BillingService billingService;
    private CloudStorage storage;
    private GameCoreDelegate emulatorState;
    private CZxCoreFacade core;
    private GameData currentGame;
    private String currentFilePath;
    private GamesMigrationTask setupTask;
    private boolean shopVisible;

    /**
     * AppContextHolder is set up before SettingsStore is fetched. The native library is loaded
     * before any getCore call can construct a CZxCoreFacade.
     */
    private App(Context context) {
        this.context = context;
        AppContextHolder.init(context);
        settings = SettingsStore.getInstance(context);
        System.loadLibrary("zxcore");
    }

    /**
     * Synchronized, so two first callers still build one App; once it exists, the context argument
     * is ignored.
     */
    public static synchronized App getOrCreateInstance(Context context) {
        if (instance == null) {
            instance = new App(context.getApplicationContext());
        }
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public AssetManager getAssetManager() {
        return context.getAssets();
    }

    public String getPackFolderName() {
        return "game-pack";
    }

    /**
     * Creates the folder under the internal files directory on every call. The mkdirs result is
     * ignored, so an existing folder is fine, and the path comes back even if creation failed.
     */
    private String folder(String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir.getPath();
    }

    public String getPurchasedGamesDir() {
        return folder("purchased_games");
    }

    public String getGameDataDir() {
        return folder("game_data");
    }

    /** The folder offered when the user has not picked one. */
    public StorageLocation getMyGamesFolder() {
        return FolderUtils.fromString(new File(Environment.getExternalStorageDirectory(), "Telmero").getPath());
    }

    public StorageLocation getUserGamesFolder() {
        // A null setting means no folder was picked, so the default under external storage is
        // used; otherwise FolderUtils rebuilds the location from the stored string.
        String picked = settings.getUploadedGamesFolder();
        return picked != null ? FolderUtils.fromString(picked) : getMyGamesFolder();
    }

    public boolean isTabletIdiom() {
        return context.getResources().getBoolean(R.bool.isTabletIdiom);
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isShopVisible() {
        return shopVisible;
    }

    public void setShopVisible(boolean shopVisible) {
        this.shopVisible = shopVisible;
    }

    // Upgrade

    public synchronized BillingService getBillingService() {
        if (billingService == null) {
            billingService = new BillingService(context);
        }
        return billingService;
    }

    /** The full version is owned once billing has reported its purchase; the entitlement is kept. */
    public boolean isUpgraded() {
        // A missing entitlement means not upgraded. The check is a substring match, so any stored
        // string containing the SKU counts.
        String entitlements = settings.getUpis();
        return entitlements != null && entitlements.contains(FULL_VERSION_SKU);
    }

    /**
     * Takes the purchases that billing reports, whether just made or already owned. A completed
     * purchase of the full version turns the upgrade on, and the game list hears of it.
     */
    public void onPurchaseUpdated(List<Purchase> purchases, boolean justMade) {
        // Once the entitlement is stored, later reports do nothing, so the broadcast goes out at
        // most once per stored entitlement.
        if (isUpgraded()) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Both the SKU and the PURCHASED state are required. A pending full-version purchase
            // is passed over until a later report shows it completed.
            if (purchase.getSkus().contains(FULL_VERSION_SKU)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                settings.setUpis(FULL_VERSION_SKU);
                settings.commit();
                Intent intent = new Intent("com.telmero.telmero.UPGRADED");
                // setPackage limits delivery of this action to receivers inside this app.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                return;
            }
        }
    }

    // Cloud saves

    public synchronized CloudStorage getStorage() {
        if (storage == null) {
            storage = new DropboxStorage(context);
        }
        return storage;
    }

    // First-run setup

    public boolean isSetupComplete() {
        // Complete means the migrated flag is set; startSetupTask also sets it when there is
        // nothing to move.
        return settings.isMigratedPurchasedGames();
    }

    /**
     * Starts moving old game data to the current folders. Returns false when there is nothing to
     * move, and the setup is then complete.
     */
    public boolean startSetupTask() {
        // A task still running is not started twice; a finished one (a failed move) may run again.
        if (setupTask != null && setupTask.getStatus() != AsyncTask.Status.FINISHED) {
            return true;
        }
        // With no old data, the flag is committed at once, so the next isSetupComplete returns
        // true and no task ever runs.
        if (!GameDataMigrator.hasGameData(context)) {
            settings.setMigratedPurchasedGames(true);
            settings.commit();
            return false;
        }
        setupTask = new GamesMigrationTask(this);
        setupTask.execute();
        return true;
    }

    // The shared menu

    public void inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.app_actions, menu);
    }

    /** The shared items are always offered. */
    public void updateMenu(Menu menu) {
    }

    /**
     * Returns true only for settings and help. A screen can pass every click here first and handle
     * its own items when false comes back.
     */
    public boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            ThemedWebViewActivity.start(activity, activity.getString(R.string.help),
                    "file:///android_asset/Help/index.html", false);
            return true;
        }
        return false;
    }

    // The emulator

    public synchronized GameCoreDelegate getEmulatorState() {
        if (emulatorState == null) {
            emulatorState = new GameCoreDelegate();
        }
        return emulatorState;
    }

    public synchronized CZxCoreFacade getCore() {
        if (core == null) {
            // The core is built once, with the screen shape at that moment. The cast makes 1080 by
            // 1920 portrait give 0.5625 rather than the integer 0, and a later rotation does not
            // change the value.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            core = new CZxCoreFacade(getEmulatorState(), (float) metrics.widthPixels / metrics.heightPixels,
                    metrics.density, isTabletIdiom(), SpectrumModel.ZX_48K.ordinal(), 0);
        }
        return core;
    }

    public GameData getCurrentGame() {
        return currentGame;
    }

    public boolean isCurrentGame(GameData game) {
        // False while nothing is loaded, because currentGame is then null; the argument itself
        // must not be null.
        return game.equals(currentGame);
    }

    /**
     * Loads a game into the core: its media (the given part), or the given snapshot instead.
     * A normal load plays the tape at its real speed.
     */
    public boolean loadGame(String fileNameKey, int mediaIndex, String snapshotPath, SpectrumModel model, boolean normalLoad) {
        // An unknown key returns false before the core is touched, leaving it and currentGame as
        // they were.
        GameData game = GameDataArchive.loadGameData(fileNameKey);
        if (game == null) {
            return false;
        }
        CZxCoreFacade core = getCore();
        // Stopping and resetting come first, so the config and file that follow land on a fresh
        // machine of the requested model.
        core.stopEmulator();
        core.setPreferredModelAndReset(model.ordinal());
        // Both fields must be set before applyGameConfig, which copies currentFilePath into the
        // config.
        currentGame = game;
        currentFilePath = game.getFilePath(mediaIndex);
        applyGameConfig(game);
        // A normal load sets acceleration to 0 and turns fast disk loading off. Otherwise the
        // game's fast loading speed goes over by ordinal, and fast disk loading is on.
        core.setTapeLoadingAcceleration(normalLoad ? 0 : game.getFastLoadingSpeed().ordinal());
        core.setFastDiskLoading(!normalLoad);
        // A snapshot replaces the media file only for opening; currentFilePath and the config
        // still name the media.
        String path = (snapshotPath != null) ? snapshotPath : currentFilePath;
        // A missing path or a failed open clears currentGame. The core stays stopped and reset
        // with this game's config, and currentFilePath keeps the path.
        if (path == null || !core.openFile(path, game.isUsr0() ? 1 : 0)) {
            currentGame = null;
            return false;
        }
        return true;
    }

    public boolean saveSnapshot(String path) {
        // The parent folders are made first; the mkdirs result is ignored, and only the core's
        // result is returned.
        new File(path).getParentFile().mkdirs();
        return getCore().saveSnapshot(path);
    }

    public void enterPoke(Poke poke) {
        getCore().enterPoke(poke.getAddress(), poke.getValue());
    }

    /** Hands the game's settings to the core. */
    public void applyGameConfig(GameData game) {
        // Builds a new config on each call. The path comes from currentFilePath, not from the
        // given game, so settings and file match only after loadGame has set that path for this
        // game. Flags cross to the core as 1 or 0.
        GameConfig config = new GameConfig();
        config.setPathToGameFile(currentFilePath);
        config.setJoystickType(game.getJoystickType().ordinal());
        config.setKeyJoyMappings(game.getKeyJoyMappings());
        config.setButtonMappings(game.getButtonMappings());
        config.setGestureMappings(game.getGestureMappings());
        // Both enums cross by ordinal, so the Java and native enums must keep the same order.
        config.setAxesLock(AxesLock.swigToEnum(game.getAxesLock().ordinal()));
        config.setThumbPadRotation(ThumbPadRotation.swigToEnum(game.getThumbPadRotation().ordinal()));
        config.setAnalogueThumbPad(game.isAnalogueThumbpad() ? 1 : 0);
        config.setMirrorYAxis(game.isMirrorYAxis() ? 1 : 0);
        config.setSpeedBoost(game.isSpeedBoost() ? 1 : 0);
        config.setUseSystemKeyboard(game.isUseSystemKeyboard() ? 1 : 0);
        config.setMakeSpaceForKeyboard(game.isUseKeyboardRows() ? 1 : 0);
        config.setRowWhenKeyboardVisible(game.getRowWhenKeyboardVisible());
        config.setControlPortEnabled(game.hasVmControlPort() ? 1 : 0);
        config.setNativeTouchesEnabled(game.hasNativeTouches() ? 1 : 0);
        config.setStopAtEndOfTape(game.isStopAtEndOfTape() ? 1 : 0);
        config.setTheQuillGame(game.isTheQuillGame() ? 1 : 0);
        // Masked to 16 bits, so out-of-range values wrap: -1 becomes 0xFFFF, and 0x1C000 becomes
        // 0xC000.
        config.setLevelLoaderTrapAddr(game.getLevelLoaderTrapAddr() & 0xFFFF);
        vectorint blocks = new vectorint();
        for (int block : game.getLevelLoaderBlocks()) {
            blocks.add(block);
        }
        config.setLevelLoaderBlockOffsets(blocks);
        vectorpatchdef patches = new vectorpatchdef();
        // When dynamic patches are off, the empty vector is still handed over, so no patches reach
        // the core for this game.
        if (settings.isDynamicPatchesEnabled()) {
            for (Cheat cheat : game.getPatches()) {
                PatchDef patch = new PatchDef();
                patch.setPatchFileName(cheat.getFileName());
                patch.setChecksum(cheat.getChecksum());
                // The apply address wraps to 16 bits in the same way as the trap address.
                patch.setApplyAt(cheat.getApplyAt() & 0xFFFF);
                patches.add(patch);
            }
        }
        config.setPatchFiles(patches);
        getCore().setGameConfig(config);
    }
}
