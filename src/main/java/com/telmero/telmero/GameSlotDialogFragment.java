/*
 * Shows a single-choice list of save slots for one game file, either to load from or to save to,
 * with an extra cloud slot handled by CloudDateAdapter. newInstance packs the options into
 * arguments, and onCreateDialog unpacks them into fields, loads the game data and builds the list.
 * The click handler routes picks to a listener found by getTargetListener. onResume finishes any
 * pending authorization and, when storage is linked, asks for the cloud modified date, which
 * onSaveResult hands to the adapter. The fields set in onCreateDialog are read by onResume and by
 * the click handler, so the dialog must exist before either runs.
 */
package com.telmero.telmero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.telmero.telmero.system.App;

import app.cloud.CloudResult;
import app.cloud.CloudStorage;
import app.model.GameData;
import app.model.GameDataArchive;
import app.ui.CloudDateAdapter;

import java.util.Date;

/// <summary>
/// Implements the dialog that lets the user choose or save to a game slot
/// </summary>
/// <remarks>
/// This fragment makes the assumption that the target fragment (if set) is also the one
/// which launched this fragment, or alternatively that the activity itself is the one
/// which implements OnGameSlotSelectedActionListener.
/// </remarks>
public final class GameSlotDialogFragment extends DialogFragment {

    /// <summary>
    /// The class to pass to logcat
    /// </summary>
    private static final String TAG = GameSlotDialogFragment.class.getSimpleName();

    /// <summary>
    /// The fragment that this dialog is targeting
    /// </summary>
    private int targetFragmentId;

    /// <summary>
    /// The dialog ID
    /// </summary>
    private int dialogTag;

    /// <summary>
    /// The save manager
    /// </summary>
    private CloudStorage saveManager;

    /// <summary>
    /// The game to save to or preview information about
    /// </summary>
    private GameData gameFile;

    /// <summary>
    /// Indicates the mode the dialog is currently in, i.e. whether we're loading or saving
    /// </summary>
    private boolean saveMode;

    /// <summary>
    /// The modified date as last saved in the cloud
    /// </summary>
    private Date savedDate;

    /// <summary>
    /// The adapter that handles the presentation of the list items
    /// </summary>
    private CloudDateAdapter slotAdapter;

    /// <summary>
    /// The interface that clients can implement to hear about a selection of a slot
    /// </summary>
    public interface GameSlotListener {

        /// <summary>
        /// Tells the listener that the user performed a cloud action
        /// </summary>
        /// <param name="dialogTag">The dialog tag</param>
        /// <param name="dialog">The dialog that launched the action</param>
        void onGameSlotAction(int dialogTag, DialogInterface dialog);

        /// <summary>
        /// Tells the listener that the user selected a game save slot
        /// </summary>
        /// <param name="dialogTag">The dialog tag</param>
        /// <param name="index">The index in the list that was selected</param>
        void onGameSlotSelected(int dialogTag, int index);

        /// <summary>
        /// Informs the listener that the dialog was dismissed.
        /// </summary>
        /// <param name="dialogTag">The dialog tag</param>
        void onSlotDismissed(int dialogTag);
    }

    /// <summary>
    /// Gets the current target listener, which might be the fragment or might be the activity
    /// </summary>
    /// <returns>The target listener, if set</returns>
    private GameSlotListener getTargetListener() {
        // A nonzero targetFragmentId means the caller named a fragment, and zero (the default read
        // in onCreateDialog) falls back to the hosting activity. A listener that does not
        // implement GameSlotListener throws instead of returning null, so callers never need a
        // null check.
        if (targetFragmentId != 0) {
            Fragment fragment = getFragmentManager().findFragmentById(targetFragmentId);
            if (!(fragment instanceof GameSlotListener))
                throw new IllegalStateException("Target fragment does not implement OnGameSlotSelectedActionListener");
            return (GameSlotListener)fragment;
        } else if (getActivity() instanceof GameSlotListener) {
            return (GameSlotListener)getActivity();
        } else {
            throw new IllegalStateException("Target fragment does not implement OnGameSlotSelectedActionListener");
        }
    }

    /// <summary>
    /// Occurs when the save manager reports the modified date from the cloud saved game
    /// </summary>
    /// <param name="result">The modified date, or else an error (which is logged)</param>
    private void onSaveResult(CloudResult result) {
        // The date arrives asynchronously from fetchModifiedDate, so the fragment may have been
        // detached by then; with no activity the result is dropped.
        if (getActivity() == null)
            return;

        if (result.isSuccess()) {
            // Storing the date also unlocks the cloud slot in load mode, because the click handler
            // ignores that slot while savedDate is null.
            savedDate = (Date)result.getValue();
            slotAdapter.setCloudDate(savedDate);
        } else {
            Log.e(TAG, result.getMessage(), result.getThrowable());
        }
    }


    /**
     * Packs the options into the argument bundle, and onCreateDialog reads them back under the
     * same keys. Pass 0 as targetFragmentId to report to the activity instead of to a fragment.
     */
    public static GameSlotDialogFragment newInstance(int titleId, String gameFileName, boolean saveMode, int dialogTag, int targetFragmentId) {
        GameSlotDialogFragment frag = new GameSlotDialogFragment();
        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putString("gameFileName", gameFileName);
        args.putInt("dialogTag", dialogTag);
        args.putInt("targetFragmentId", targetFragmentId);
        args.putBoolean("saveMode", saveMode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        final String gameFileName = args.getString("gameFileName");
        targetFragmentId = args.getInt("targetFragmentId", 0);
        dialogTag = args.getInt("dialogTag");
        saveMode = args.getBoolean("saveMode");

        saveManager = App.getOrCreateInstance(getActivity()).getStorage();
        gameFile = GameDataArchive.loadGameData(gameFileName);
        // Starts with no cloud date; onResume fetches it and onSaveResult fills it in.
        savedDate = null;
        slotAdapter = new CloudDateAdapter(getActivity(), gameFile.getGameSlotSaveDates(), savedDate, saveMode);

        // The list opens with item 0 checked.
        return new AlertDialog.Builder(getActivity())
            .setTitle(args.getInt("titleId"))
            .setSingleChoiceItems(slotAdapter, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // In load mode the cloud slot does nothing until a cloud date is known. If
                    // storage is linked, the listener is told and the dialog stays open, and in
                    // load mode the adapter also shows a busy state. Otherwise authorization
                    // starts, and onResume completes it when the user returns.
                    if (slotAdapter.isCloudSlot(which)) {
                        if (savedDate == null && !saveMode)
                            return;
                        if (saveManager.isLinked()) {
                            if (!saveMode)
                                slotAdapter.setBusy(true);
                            getTargetListener().onGameSlotAction(dialogTag, dialog);
                        } else {
                            saveManager.startAuth(getActivity());
                        }
                    } else if (gameFile.getGameSlotSaveDates()[which] != null || saveMode) {
                        // Reached only for a local slot that has a save date, or for any local
                        // slot when saving. For example, in load mode a slot whose entry in
                        // getGameSlotSaveDates() is null neither notifies nor closes the dialog.
                        getTargetListener().onGameSlotSelected(dialogTag, which);
                        dismiss();
                    }
                }
            })
            .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onDismiss can run after the fragment is detached, when getTargetListener could not
        // resolve the activity, so the callback is skipped then.
        if (getActivity() != null)
            getTargetListener().onSlotDismissed(dialogTag);
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");

        super.onResume();

        // Finish the auth process on returning from it
        if (saveManager.finishAuth(getActivity())) {
            // A completed authorization replays the cloud action the user asked for, then closes
            // the dialog.
            getTargetListener().onGameSlotAction(dialogTag, getDialog());
            dismiss();
        }

        // Runs on every resume while linked, so the cloud date is refreshed each time the dialog
        // comes back to the foreground.
        if (saveManager.isLinked())
            saveManager.fetchModifiedDate(gameFile, result -> onSaveResult(result));
    }
}
