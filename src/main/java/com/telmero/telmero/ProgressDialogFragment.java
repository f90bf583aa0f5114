/*
 * Wraps an indeterminate, non-cancelable ProgressDialog in a fragment. newInstance resolves the
 * title and message resources into text stored in the arguments, and onCreateDialog reads that
 * text back to build the dialog.
 */
package com.telmero.telmero;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

/// <summary>
/// Shows a progress dialog while some work happens in the background
/// </summary>
public class ProgressDialogFragment extends DialogFragment {

    /// <summary>
    /// Creates a new instance of this dialog with the specified title and message
    /// </summary>
    /// <param name="context">The context with which resources should be resolved</param>
    /// <param name="titleId">The title resource id</param>
    /// <param name="messageId">The message resource id</param>
    public static ProgressDialogFragment newInstance(Context context, int titleId, int messageId)
    {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        // This is set on the fragment rather than the dialog, so back presses and outside taps
        // cannot close it; the owner must dismiss it when the work ends.
        frag.setCancelable(false);
        Bundle bundle = new Bundle();
        // A titleId of 0 or less leaves the title key out, so onCreateDialog reads a null title.
        if (titleId > 0)
            bundle.putCharSequence("title", context.getText(titleId));
        bundle.putCharSequence("message", context.getText(messageId));
        frag.setArguments(bundle);
        return frag;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
           
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        return dialog;
    }
}
