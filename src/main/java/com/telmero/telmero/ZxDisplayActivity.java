/*
 * Runs a game on the emulator screen. onCreate loads the GameData named in the Intent, takes the
 * shared core from App and wires the render view and keyboard fragment to it. A main-thread
 * Handler runs the timed steps: the 1 s delayed emulator start, keyboard toggles and the 2.5 s
 * landscape action-bar auto-hide. onDestroy cancels all of them. onPause stops the core and
 * autosaves, and onPostResume restarts it either directly or behind a get-ready dialog. Keyboard
 * changes reach the core through renderView.queueEvent. Slot loads and saves go through the slot
 * dialog and cloud storage callbacks, which are guarded by destroyed and slotActionPending.
 */
package com.telmero.telmero;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.telmero.telmero.model.ZxKeyboardLayout;
import com.telmero.telmero.swig.CZxCoreFacade;
import com.telmero.telmero.system.App;
import com.telmero.telmero.widget.ZxKeyboardView;
import com.telmero.telmero.widget.ZxRenderView;

import app.cloud.CloudResult;
import app.cloud.CloudStorage;
import app.loader.ActionBarIcons;
import app.loader.GametelDetector;
import app.model.GameData;
import app.model.GameDataArchive;
import app.model.JoystickType;
import app.model.SettingsStore;
import app.model.SpectrumModel;
import app.permissions.NavigationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ZxDisplayActivity extends Activity implements GameSlotDialogFragment.GameSlotListener,
        MessageDialogFragment.OnMessageDialogActionListener {
    private final static String TAG = ZxDisplayActivity.class.getSimpleName();

    private ZxRenderView renderView;
    private ZxKeyboardFragment keyboardFragment;
    private CZxCoreFacade coreFacade;
    private boolean isPortrait;
    private GameData game;
    private int actionBarHeight;
    /**
     * This flag is meaningful only for system-keyboard games; otherwise isKeyboardShown asks the
     * fragment.
     */
    private volatile boolean keyboardVisible = false;
    /**
     * It is set when the system keyboard is requested and cleared once onGlobalLayout measures a
     * non-zero height or the keyboard is hidden again.
     */
    private boolean awaitingKeyboardLayout = false;
    /**
     * onPostResume uses this to choose between starting directly and showing the get-ready dialog;
     * it survives recreation through the saved state.
     */
    private boolean hasBeenPaused = false;
    /**
     * It prevents a second get-ready dialog and is cleared when that dialog's negative action
     * fires.
     */
    private boolean isGetReadyVisible = false;
    /**
     * A one-shot request that startEmulatorRunnable consumes after it starts the core.
     */
    private boolean pendingKeyboardToggle = false;
    /**
     * It is true only while a cloud download for a slot load is in flight and not yet dismissed.
     */
    private boolean slotActionPending = false;
    /**
     * Set in onDestroy so that late cloud callbacks skip dialog and toast work.
     */
    private boolean destroyed = false;
    private App app;

    /**
     * Registered in onResume for IME-changed and configuration-changed broadcasts and unregistered
     * in onPause; each broadcast re-reads Gametel presence.
     */
    private final BroadcastReceiver gametelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (renderView != null) {
                renderView.setGametelConnected(GametelDetector.isGametelPresent(getContentResolver()));
            }
        }
    };

    /**
     * The Handler is created while the activity is constructed on the main thread, so every
     * runnable posted here runs on the main looper.
     */
    private final Handler handler = new Handler();

    // A single listener instance so that it can be removed again
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = this::onGlobalLayout;

    /**
     * It is posted 1000 ms after a first resume or after the get-ready dialog is dismissed.
     * onPause removes it, so a pause within that second cannot start the core.
     */
    private final Runnable startEmulatorRunnable = new Runnable() {
        @Override
        public void run() {
            // Schedule the action bar to auto-hide if the device is in landscape mode
            if (!isPortrait) {
                scheduleActionBarHide();
            }
            coreFacade.startEmulator();
            if (pendingKeyboardToggle) {
                pendingKeyboardToggle = false;
                postKeyboardToggle();
            }
        }
    };

    /**
     * Visibility is checked when this runs, not when it is posted, so it does nothing if the
     * keyboard has appeared meanwhile.
     */
    private final Runnable toggleIfHiddenRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isKeyboardShown()) {
                keyboardToggleRunnable.run();
            }
        }
    };

    /**
     * The mirror of toggleIfHiddenRunnable: it hides the keyboard only if it is still up when the
     * handler runs.
     */
    private final Runnable toggleIfShownRunnable = new Runnable() {
        @Override
        public void run() {
            if (isKeyboardShown()) {
                keyboardToggleRunnable.run();
            }
        }
    };

    /**
     * Flips whichever keyboard the game uses. For the system IME, showing cannot report a height
     * yet, so awaitingKeyboardLayout defers the core notification to onGlobalLayout; hiding
     * notifies the core at once. For the on-screen fragment, both directions notify the core with
     * the fragment's computed height. In portrait, the action bar is hidden while a keyboard is up
     * and shown again afterwards.
     */
    private final Runnable keyboardToggleRunnable = new Runnable() {
        @Override
        public void run() {
            if (game.isUseSystemKeyboard()) {
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (keyboardVisible) {
                    keyboardVisible = false;
                    // Clearing this stops a pending onGlobalLayout measurement from reporting a
                    // keyboard that is now hidden.
                    awaitingKeyboardLayout = false;
                    renderView.queueEvent(hideKeyboardRunnable);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(renderView.getWindowToken(), 0);
                    }
                    if (isPortrait) {
                        getActionBar().show();
                    }
                } else {
                    keyboardVisible = true;
                    awaitingKeyboardLayout = true;
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(renderView, 0);
                    }
                    if (isPortrait) {
                        getActionBar().hide();
                    }
                }
            } else if (keyboardFragment.isKeyboardVisible()) {
                keyboardFragment.hideKeyboard(true);
                renderView.queueEvent(hideKeyboardRunnable);
                if (isPortrait) {
                    getActionBar().show();
                }
            } else {
                keyboardFragment.showKeyboard(true);
                renderView.queueEvent(showKeyboardRunnable);
                // Landscape mode will auto-show and auto-hide the action bar
                if (isPortrait) {
                    getActionBar().hide();
                }
            }
        }
    };

    private final Runnable hideActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            getActionBar().hide();
            // Low-profile mode dims the system bars along with the hidden action bar;
            // dispatchTouchEvent brings the bar back.
            renderView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    };

    private final Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            // Both keyboard runnables pass the fragment's width-scaled height and differ only in
            // the shown flag.
            coreFacade.onSoftKeyboardShown(keyboardFragment.getKeyboardHeight(), true, true);
        }
    };

    private final Runnable hideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            coreFacade.onSoftKeyboardShown(keyboardFragment.getKeyboardHeight(), false, true);
        }
    };

    public static void start(Context context, String gameFileName) {
        Intent intent = new Intent(context, ZxDisplayActivity.class);
        intent.putExtra("gameFileName", gameFileName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = App.getOrCreateInstance(this);

        setContentView(R.layout.activity_zx_display);
        // This is the initial orientation; onConfigurationChanged keeps it current. It gates the
        // portrait action-bar toggling and the landscape auto-hide.
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        game = GameDataArchive.loadGameData(getIntent().getStringExtra("gameFileName"));
        renderView = findViewById(R.id.displayView);
        // Registered here and cleared with null in onDestroy, so App's emulator state refers only
        // to a live view.
        app.getEmulatorState().setRenderView(renderView);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Offset the top of the Speccy display by the same height as the action bar
        TypedValue typedValue = new TypedValue();
        // If the attribute cannot be resolved, actionBarHeight stays 0 and no offset is set. The
        // touch-to-reveal band in dispatchTouchEvent then needs y below 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            renderView.setDisplayOffset(actionBarHeight);
        }

        coreFacade = app.getCore();

        // Configure the keyboard
        keyboardFragment = (ZxKeyboardFragment)getFragmentManager().findFragmentById(R.id.keyboardFragment);
        keyboardFragment.setKeyClickSoundEnabled(false);
        // Dimming applies only to a transparent keyboard in landscape; onConfigurationChanged
        // reapplies the same rule after rotation.
        keyboardFragment.updateLayout(game.isTransparentKeyboard() && !isPortrait, game.getKeyboardOpacity());
        keyboardFragment.setStickyShiftKeys(game.isStickyShiftKeys());
        keyboardFragment.setKeyboardActionListener(new ZxKeyboardView.KeyboardActionListener() {
            @Override
            public void onKeyPressed(ZxKeyboardLayout.Key key) {
                // Key codes are narrowed to short for the core; 1 marks a press and 0 a release.
                coreFacade.setKeyState((short)key.zxKeyCode, 1);
            }
            @Override
            public void onKeyReleased(ZxKeyboardLayout.Key key) {
                coreFacade.setKeyState((short)key.zxKeyCode, 0);
            }
        });

        // Load a custom keyboard if present
        if (game.hasKeyboardTemplate()) {
            WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // Both streams are closed by try-with-resources. An IOException is logged and the
            // keyboard keeps its default images.
            try (InputStream portraitStream = game.openKeyboardBackground(false, app.isTabletIdiom(), displayMetrics.density);
                 InputStream landscapeStream = game.openKeyboardBackground(true, app.isTabletIdiom(), displayMetrics.density);) {
                BitmapDrawable portraitDrawable = new BitmapDrawable(getResources(), portraitStream);
                BitmapDrawable landscapeDrawable = new BitmapDrawable(getResources(), landscapeStream);
                keyboardFragment.setKeyImages(portraitDrawable, landscapeDrawable);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load custom keyboard template", e);
            }
        }

        // Show the keyboard once the emulator starts if no joystick is set up or the system keyboard is used
        pendingKeyboardToggle = game.getJoystickType() == JoystickType.DISABLED || game.isUseSystemKeyboard();
        // Only JoystickType.DISABLED counts as no joystick; every other type marks one as
        // connected.
        if (game.getJoystickType() == JoystickType.DISABLED) {
            renderView.setJoystickConnected(false);
        } else {
            renderView.setJoystickConnected(true);
        }
        renderView.setUsingSystemKeyboard(game.isUseSystemKeyboard());

        if (savedInstanceState != null) {
            // The restored flags let onPostResume show the get-ready dialog after recreation
            // instead of starting straight away, and stop it adding a second copy.
            hasBeenPaused = savedInstanceState.getBoolean("hasBeenPaused", false);
            isGetReadyVisible = savedInstanceState.getBoolean("isGetReadyVisible", false);
            String currentGameFileName = savedInstanceState.getString("currentGameFileName", null);
            // Reload the saved game only when App has no current game, resuming from its autosave
            // in the game's model.
            if ((app.getCurrentGame() == null) && (currentGameFileName != null)) {
                GameData savedGame = GameDataArchive.loadGameData(currentGameFileName);
                if (savedGame != null) {
                    app.loadGame(currentGameFileName, 0, savedGame.getAutosavePath(), savedGame.getModel(), true);
                }
            }
        }

        // Apply the game's settings to the action bar
        ActionBarIcons.applyTo(getActionBar(), game);

        // In landscape mode, auto-hide the action bar again once its menu closes
        getActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
            @Override
            public void onMenuVisibilityChanged(boolean isVisible) {
                if (!isPortrait && !isVisible) {
                    scheduleActionBarHide();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zx_display_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // This is marked before the callbacks are dropped. removeCallbacksAndMessages(null)
        // cancels every pending start, toggle and hide.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        app.getEmulatorState().setRenderView(null);
        super.onDestroy();
    }

    @Override
    public void onMessageDialogNegativeClicked(int requestCode, Object callbackData) {
        // Request code 100 is the get-ready dialog from onPostResume. Dismissing it starts the
        // emulator after the same 1000 ms delay as a first launch.
        if (requestCode == 100) {
            isGetReadyVisible = false;
            handler.postDelayed(startEmulatorRunnable, 1000);
        }
    }

    @Override
    public void onMessageDialogPositiveClicked(int requestCode, Object callbackData) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home, load and save break out to the shared stop below, which pauses the core and
        // rendering. Other items return early and leave the emulator running.
        switch (id) {
            case android.R.id.home: {
                // Return to the game list or the game detail screen
                Intent intent;
                // A tablet in landscape returns to the game list; anything else returns to the
                // detail screen. CLEAR_TOP with SINGLE_TOP reuses an instance already on the back
                // stack.
                if (getResources().getBoolean(R.bool.isTabletIdiom) &&
                        (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    intent = new Intent(this, GameListActivity.class);
                } else {
                    intent = new Intent(this, GameDetailActivity.class);
                }
                intent.putExtra("gameFileName", game.getFileNameKey());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavigationUtils.navigateUp(this, intent);
                break;
            }
            case R.id.action_load_game: {
                // Codes 100 (load) and 101 (save) come back as the id in onGameSlotSelected and
                // onGameSlotAction, where 100 loads and any other value saves.
                GameSlotDialogFragment dlg = GameSlotDialogFragment.newInstance(R.string.load_game, game.getFileNameKey(), false, 100, 0);
                dlg.show(getFragmentManager(), "selectGameSlotDlg");
                break;
            }
            case R.id.action_save_game: {
                GameSlotDialogFragment dlg = GameSlotDialogFragment.newInstance(R.string.save_game, game.getFileNameKey(), true, 101, 0);
                dlg.show(getFragmentManager(), "selectGameSlotDlg");
                break;
            }
            default:
                if (app.handleMenuItem(this, item)) {
                    return true;
                }
                return super.onOptionsItemSelected(item);
        }
        coreFacade.stopEmulator();
        renderView.onPause();
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // In landscape mode, auto-hide the action bar
        if (!isPortrait) {
            scheduleActionBarHide();
        }
    }

    @Override
    protected void onPause() {
        // A start still waiting on its delay is cancelled first. The core is then stopped before
        // the autosave snapshot is written.
        handler.removeCallbacks(startEmulatorRunnable);
        coreFacade.stopEmulator();
        renderView.onPause();
        hasBeenPaused = true;
        // This balances the registration in onResume, as does the layout-listener removal below
        // for system-keyboard games.
        unregisterReceiver(gametelReceiver);

        // Stop listening for layout updates if using the real keyboard
        if (game.isUseSystemKeyboard()) {
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }

        // Autosave the state of the current emulation.
        String path = game.getAutosavePath();
        // A failed snapshot is logged, its file deleted and a short toast shown, but the pause
        // still completes.
        if (!coreFacade.saveSnapshot(path)) {
            Log.e(TAG, String.format("Autosave snapshot to %s failed.", path));

            // Don't restore an incomplete save.
            new File(path).delete();
            Toast.makeText(getApplicationContext(), R.string.autosave_failed, Toast.LENGTH_SHORT).show();
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // hasBeenPaused is false only before the first pause, including any restored from saved
        // state, so only a fresh launch starts directly. After a pause, nothing is shown if a
        // get-ready dialog is already up or a slot dialog is open; in the latter case the core
        // waits for onSlotDismissed.
        if (hasBeenPaused) {
            if (!isGetReadyVisible && (getFragmentManager().findFragmentByTag("selectGameSlotDlg") == null)) {
                // After a pause do not start the emulator immediately
                // Give the user a moment to get their flux capacitor on straight
                MessageDialogFragment dlg = MessageDialogFragment.newInstance(null, getString(R.string.get_ready),
                    null, getString(R.string.ok), 100, 0);
                dlg.setCenteredMessage(true);
                dlg.show(getFragmentManager(), "getReadyDlg");
                isGetReadyVisible = true;
            }
        } else {
            // Coming from the game menu so we can go immediately
            handler.postDelayed(startEmulatorRunnable, 1000);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cancelling a pending auto-hide keeps the bar up while the menu is open.
        // onOptionsMenuClosed and the menu visibility listener reschedule it in landscape.
        handler.removeCallbacks(hideActionBarRunnable);
        if (!getActionBar().isShowing()) {
            getActionBar().show();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume resets render state and re-reads iCade and Gametel status; the receiver then
        // tracks Gametel changes until onPause.
        renderView.resetState();
        renderView.onResume();
        SettingsStore store = SettingsStore.getInstance(this);
        renderView.setiCadeConnected(store.isIcade());
        renderView.setGametelConnected(GametelDetector.isGametelPresent(getContentResolver()));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(gametelReceiver, filter);

        // Start listening for layout updates if using the real keyboard
        if (game.isUseSystemKeyboard()) {
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasBeenPaused", hasBeenPaused);
        outState.putBoolean("isGetReadyVisible", isGetReadyVisible);
        // The game key lets onCreate reload this game's autosave when App has no current game
        // after recreation.
        outState.putString("currentGameFileName", game.getFileNameKey());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keep track of the current orientation
        // The auto-hide only works in landscape mode
        isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        // A keyboard that is up is toggled off. The bar is then shown, and auto-hide is
        // rescheduled only in landscape while the core runs, so a stopped game keeps its bar.
        if (isKeyboardShown()) {
            // Hide the keyboard as it has been scaled and the layout changed
            keyboardToggleRunnable.run();
        }
        handler.removeCallbacks(hideActionBarRunnable);
        getActionBar().show();
        if (!isPortrait && coreFacade.isRunning()) {
            scheduleActionBarHide();
        }
        keyboardFragment.updateLayout(game.isTransparentKeyboard() && !isPortrait, game.getKeyboardOpacity());
    }

    @Override
    public void onGameSlotSelected(int id, int slot) {
        // The slot path is resolved first; id 100 loads it onto the current game and any other id
        // saves into it.
        String saveSlotPath = game.getGameSlotPath(slot);
        switch (id) {
            case 100:
                // Load game slot onto current game
                if (!app.loadGame(game.getFileNameKey(), 0, saveSlotPath, game.getModel(), false)) {
                    showLoadFailedToast();
                }
                break;
            default:
                // Save current game into this save slot
                if (app.saveSnapshot(saveSlotPath)) {
                    // slot indexes getGameSlotSaveDates(), so it must lie within that array. The
                    // new date is persisted only after a successful snapshot.
                    game.getGameSlotSaveDates()[slot] = new Date();
                    GameDataArchive.saveGameData(game);
                } else {
                    showSaveFailedToast();
                }
                break;
        }
    }

    @Override
    public void onSlotDismissed(int slot) {
        // Clearing slotActionPending makes onLoadFinished ignore a download that completes after
        // dismissal. The core and rendering, stopped when the menu item was chosen, restart here.
        slotActionPending = false;
        renderView.onResume();
        coreFacade.startEmulator();
    }

    @Override
    public void onGameSlotAction(int id, DialogInterface dialog) {
        if (id == 100) {
            loadSlot(dialog);
        } else {
            saveSlot(dialog);
        }
    }

    private void loadSlot(DialogInterface dialog) {
        // Load game slot onto current game
        CloudStorage cloudStorage = app.getStorage();
        slotActionPending = true;
        // The dialog stays open until onLoadFinished dismisses it.
        cloudStorage.download(game, (result) -> onLoadFinished(dialog, result));
    }

    private void onLoadFinished(DialogInterface dialog, CloudResult result) {
        // Results arriving after onDestroy or after dismissal are dropped. On success, the
        // downloaded File's path is loaded as slot 0. A failed download or a failed load both
        // dismiss the dialog and show the load-failed toast.
        if (!destroyed && slotActionPending) {
            slotActionPending = false;
            boolean success = false;
            if (result.isSuccess()) {
                String saveSlotPath = ((File) result.getValue()).getAbsolutePath();
                if (app.loadGame(game.getFileNameKey(), 0, saveSlotPath, game.getModel(), false)) {
                    success = true;
                    dialog.dismiss();
                }
            } else {
                Log.e(TAG, result.getMessage(), result.getThrowable());
            }

            if (!success) {
                dialog.dismiss();
                showLoadFailedToast();
            }
        }
    }

    private void showLoadFailedToast() {
        Toast.makeText(getApplicationContext(), R.string.load_failed_title, Toast.LENGTH_LONG).show();
    }

    private void saveSlot(DialogInterface dialog) {
        // Save current game into this save slot.
        CloudStorage cloudStorage = app.getStorage();
        // The dialog closes at once. The snapshot goes to a zx-*.szx temp file in the cache
        // directory, which onSaveFinished deletes after the upload. If the snapshot fails, the
        // file is deleted here; a createTempFile IOException is logged. Both paths end in the
        // save-failed toast.
        dialog.dismiss();
        try {
            File snapshotFile = File.createTempFile("zx-", ".szx", getCacheDir());
            String path = snapshotFile.getAbsolutePath();
            if (app.saveSnapshot(path)) {
                cloudStorage.upload(game, snapshotFile, (result) -> onSaveFinished(snapshotFile, result));
                return;
            }
            snapshotFile.delete();
        } catch (IOException e) {
            Log.e(TAG, "Could not save snapshot file", e);
        }
        showSaveFailedToast();
    }

    private void onSaveFinished(File snapshotFile, CloudResult result) {
        // After onDestroy the toast is skipped, but the temporary snapshot is still deleted.
        if (!destroyed) {
            if (!result.isSuccess()) {
                Log.e(TAG, result.getMessage(), result.getThrowable());
                showSaveFailedToast();
            }
        }
        if (!snapshotFile.delete()) {
            Log.e(TAG, "Unable to remove temporary snapshot, " + snapshotFile.getAbsolutePath());
        }
    }

    private void showSaveFailedToast() {
        Toast.makeText(getApplicationContext(), R.string.save_failed_title, Toast.LENGTH_LONG).show();
    }

    public boolean isKeyboardShown() {
        // System-IME games rely on keyboardVisible; others rely on the fragment's view visibility.
        return game.isUseSystemKeyboard() ? keyboardVisible : keyboardFragment.isKeyboardVisible();
    }

    public void doNothing() {
    }

    public void toggleKeyboardIfShown() {
        // Removing all three toggles before posting leaves only this conditional hide pending
        // among them.
        handler.removeCallbacks(keyboardToggleRunnable);
        handler.removeCallbacks(toggleIfHiddenRunnable);
        handler.removeCallbacks(toggleIfShownRunnable);
        handler.post(toggleIfShownRunnable);
    }

    public void resetKeyboardHandlers() {
        // Same cancellation as toggleKeyboardIfShown, but the posted runnable only shows the
        // keyboard.
        handler.removeCallbacks(keyboardToggleRunnable);
        handler.removeCallbacks(toggleIfHiddenRunnable);
        handler.removeCallbacks(toggleIfShownRunnable);
        handler.post(toggleIfHiddenRunnable);
    }

    public void postKeyboardToggle() {
        // Nothing is cancelled here, so two posts before the handler runs toggle twice and leave
        // the keyboard unchanged.
        handler.post(keyboardToggleRunnable);
    }

    private void scheduleActionBarHide() {
        // Removing first restarts the timer, so the bar hides 2500 ms after the latest call.
        handler.removeCallbacks(hideActionBarRunnable);
        handler.postDelayed(hideActionBarRunnable, 2500);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In landscape, a touch near the top of the screen reveals the hidden action bar
        if (!getActionBar().isShowing() && !isPortrait && (ev.getAction() == MotionEvent.ACTION_DOWN) && !isKeyboardShown() &&
            (ev.getY() < (actionBarHeight * 1.5))) {
            getActionBar().show();
            scheduleActionBarHide();
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    private void showKeyboardAtHeight(int height) {
        coreFacade.onSoftKeyboardShown(height, true, true);
    }

    public void onGlobalLayout() {
        // Only measure while waiting for the system keyboard to appear
        if (!awaitingKeyboardLayout) {
            return;
        }
        // Compute the keyboard height as the difference between the display height and the visible frame's bottom
        View rootView = getWindow().getDecorView();
        Point displaySize = new Point();
        Rect visibleFrame = new Rect();
        rootView.getDisplay().getSize(displaySize);
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        // For example, a 1920 px display whose visible frame ends at 1200 px gives 720. Zero means
        // the keyboard has not been laid out yet, so keep waiting.
        int keyboardHeight = displaySize.y - visibleFrame.bottom;
        if (keyboardHeight != 0) {
            // The lambda captures this measured height. Clearing the flag stops later layout
            // passes from reporting again until the next show toggle.
            renderView.queueEvent(() -> showKeyboardAtHeight(keyboardHeight));
            awaitingKeyboardLayout = false;
        }
    }
}
