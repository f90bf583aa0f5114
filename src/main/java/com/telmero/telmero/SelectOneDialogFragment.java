/*
 * Shows a single-choice list and reports the tapped index, or a cancel, to a listener. The items
 * come either from an array resource or from a CharSequence array. The two factory methods store
 * the choices under different keys, and onCreateDialog picks the list source, title and message by
 * which keys are present. Picking an item reports it and closes the dialog. getTargetListener
 * resolves the listener on each call from targetFragmentId or the activity, so the fields set in
 * onCreateDialog must already be in place.
 */
package com.telmero.telmero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

/// <summary>
/// Implements a dialog which lets the user select one item from a list
/// </summary>
/// <remarks>
/// This fragment makes the assumption that the target fragment (if set) is also the one
/// which launched this fragment, or alternatively that the activity itself is the one
/// which implements OnSelectOneDialogActionListener.
/// </remarks>
public final class SelectOneDialogFragment extends DialogFragment {

    /// <summary>
    /// The fragment that this dialog is targeting
    /// </summary>
    private int targetFragmentId;

    /// <summary>
    /// The dialog ID
    /// </summary>
    private int dialogTag;

    /// <summary>
    /// The interface that must be implemented by clients to hear about selections
    /// </summary>
    public interface SelectOneListener {

        /// <summary>
        /// Tells the target that the user selected an item in the list
        /// </summary>
        /// <param name="dialogTag">The target dialog tag</param>
        /// <param name="index">The index that was tapped</param>
        void onItemSelected(int dialogTag, int index);

        /// <summary>
        /// Inform the target that the dialog was cancelled without selecting anything
        /// </summary>
        /// <param name="dialogTag">The target dialog tag</param>
        void onDialogCancelled(int dialogTag);
    }

    /// <summary>
    /// Gets the given target listener
    /// </summary>
    /// <returns>The target listener</returns>
    private SelectOneListener getTargetListener() {
        // Zero means no target fragment, so the hosting activity must implement SelectOneListener.
        // A mismatch throws IllegalStateException instead of returning null.
        if (targetFragmentId != 0) {
            Fragment fragment = getFragmentManager().findFragmentById(targetFragmentId);
            if (!(fragment instanceof SelectOneListener))
                throw new IllegalStateException("Target fragment does not implement OnSelectOneDialogActionListener");
            return (SelectOneListener)fragment;
        } else if (getActivity() instanceof SelectOneListener) {
            return (SelectOneListener)getActivity();
        } else {
            throw new IllegalStateException("Target fragment does not implement OnSelectOneDialogActionListener");
        }
    }

    /// <summary>
    /// Creates a new instance of the dialog using String values as menu items
    /// </summary>
    /// <param name="title">The title string</param>
    /// <param name="message">The message string</param>
    /// <param name="listItemsId">The resource id of the list item that gives the list of menu items</param>
    /// <param name="checkedItem">The initial preselected item</param>
    /// <param name="dialogTag">The target ID for the dialog to pass back results</param>
    /// <param name="targetFragmentId">The fragment ID that the dialog should receive results on</param>
    /// <returns>The new dialog that is ready to be shown</returns>
    public static SelectOneDialogFragment newInstance(String title, String message, int listItemsId, int checkedItem, int dialogTag, int targetFragmentId) {
        SelectOneDialogFragment frag = new SelectOneDialogFragment();

        Bundle args = new Bundle();
        // Null or empty text is left out of the bundle, so onCreateDialog's null defaults apply
        // and no title or message is set from it.
        if (!TextUtils.isEmpty(title))
             args.putString("title", title);
        if (!TextUtils.isEmpty(message))
            args.putString("message", message);
        // No listItems array is stored here, and that absence tells onCreateDialog to use this
        // resource id.
        args.putInt("listItemsId", listItemsId);
        args.putInt("checkedItem", checkedItem);
        args.putInt("dialogTag", dialogTag);
        args.putInt("targetFragmentId", targetFragmentId);
        frag.setArguments(args);
        return frag;
    }

    /// <summary>
    /// Creates a new instance of the dialog using CharSequence values as menu items
    /// </summary>
    /// <param name="titleId">The resource id of the title string</param>
    /// <param name="messageId">The resource id of the message string</param>
    /// <param name="listItems">The array of menu items</param>
    /// <param name="checkedItem">The initial preselected item</param>
    /// <param name="dialogTag">The target ID for the dialog to pass back results</param>
    /// <param name="targetFragmentId">The fragment ID that the dialog should receive results on</param>
    /// <returns>The new dialog that is ready to be shown</returns>
    public static SelectOneDialogFragment newInstanceWithArray(int titleId, int messageId, CharSequence[] listItems, int checkedItem, int dialogTag, int targetFragmentId) {
        SelectOneDialogFragment frag = new SelectOneDialogFragment();

        Bundle args = new Bundle();
        // Ids of 0 or less are skipped. The string keys are never set by this factory, so
        // onCreateDialog falls through to these ids.
        if (titleId > 0)
            args.putInt("titleId", titleId);
        if (messageId > 0)
            args.putInt("messageId", messageId);
        // If listItems is null, onCreateDialog falls back to listItemsId, which this factory
        // leaves at its default of 0.
        args.putCharSequenceArray("listItems", listItems);
        args.putInt("checkedItem", checkedItem);
        args.putInt("dialogTag", dialogTag);
        args.putInt("targetFragmentId", targetFragmentId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        String title = args.getString("title", null);
        String message = args.getString("message", null);
        int listItemsId = args.getInt("listItemsId", 0);
        int checkedItem = args.getInt("checkedItem", 0);
        targetFragmentId = args.getInt("targetFragmentId", 0);
        dialogTag = args.getInt("dialogTag");
        int titleId = args.getInt("titleId", 0);
        int messageId = args.getInt("messageId", 0);

        // A null array means the dialog came from newInstance, so the resource-id branch builds
        // the list.
        CharSequence[] listItems = args.getCharSequenceArray("listItems");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (listItems != null) {
            builder.setSingleChoiceItems(listItems, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both branches report the same way: the tapped position goes to the listener
                    // and the dialog closes at once, so checkedItem only marks the starting
                    // choice.
                    getTargetListener().onItemSelected(dialogTag, which);
                    dismiss();
                }
            });
        } else {
            builder.setSingleChoiceItems(listItemsId, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getTargetListener().onItemSelected(dialogTag, which);
                    dismiss();
                }
            });
        }
        // Literal text wins over a resource id. For example, newInstance with an empty title and
        // newInstanceWithArray with titleId 0 both end with no title set.
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        else if (titleId > 0)
            builder.setTitle(titleId);
        if (!TextUtils.isEmpty(message))
            builder.setMessage(message);
        else if (messageId > 0)
            builder.setMessage(messageId);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called on a back press or an outside tap. Picking an item closes through dismiss, which
        // does not call onCancel, so the listener hears exactly one of its two callbacks.
        getTargetListener().onDialogCancelled(dialogTag);
    }
}
