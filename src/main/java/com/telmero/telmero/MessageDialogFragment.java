package com.telmero.telmero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * General purpose message dialog that offers the choice between two buttons.
 */
public class MessageDialogFragment extends DialogFragment
{
	/**
	 * Interface for implementing classes that want to be notified about the user pressing either
	 * the "positive" or the "negative" version of this dialog.
	 */
	public interface OnMessageDialogActionListener
	{
		/**
		 * Called when user pressed the positive version of the dialog.
		 * @param dialogTag Value passed to {@link MessageDialogFragment#newInstance(CharSequence, CharSequence, String, String, int, int)}
		 * @param userData Object passed to {@link MessageDialogFragment#setUserData(Object)}.
		 */
		void onMessageDialogPositiveClicked(int dialogTag, Object userData);

		/**
		 * Called when user pressed the negative version of the dialog or cancelled it.
		 * @param dialogTag Value passed to {@link MessageDialogFragment#newInstance(CharSequence, CharSequence, String, String, int, int)}
		 * @param userData Object passed to {@link MessageDialogFragment#setUserData(Object)}.
		 */
		void onMessageDialogNegativeClicked(int dialogTag, Object userData);
	}

	/**
	 * The listener is looked up on each callback rather than kept, so it refers to the current
	 * activity or fragment after recreation. It throws if that target does not implement the
	 * interface.
	 */
	private OnMessageDialogActionListener getTargetListener()
	{
		if (targetFragmentId != 0)
		{
			// Get target fragment
			final Fragment targetFragment = getFragmentManager().findFragmentById(targetFragmentId);
			if (targetFragment instanceof OnMessageDialogActionListener)
			{
				return (OnMessageDialogActionListener) targetFragment;
			}//if
			else
			{
				throw new RuntimeException("Target fragment does not implement OnMessageDialogActionListener");
			}//else
		}//if
		else
		{
			if (getActivity() instanceof OnMessageDialogActionListener)
			{
				return (OnMessageDialogActionListener) getActivity();
			}//if
			else
			{
				throw new RuntimeException("Activity does not implement OnMessageDialogActionListener");
			}//else
		}//else
	}

	/**
	 * userData is not stored in the arguments, so it is lost if the fragment is recreated.
	 */
	private Object userData;
	private int targetFragmentId;
	private int dialogTag;

	/**
	 * Creates a new instance of this dialog.
	 *
	 * @param context  The context to use.
	 * @param titleId  Resource containing the title or 0.
	 * @param message  The message to display in HTML format or null.
	 * @param posId    Resource containing the positive button text text or 0.
	 * @param negId    Resource containing the negative button text.
	 * @param dialogTag Passed to {@link OnMessageDialogActionListener#onMessageDialogPositiveClicked(int, Object)}.
	 * @param targetFragmentId Id of the fragment to notify or 0 to notify the activity.
	 * @return The instance.
	 */
	public static MessageDialogFragment newInstanceFromStrings(final Context context,
			final int titleId, final String message, final int posId, final int negId, final int dialogTag,
			final int targetFragmentId)
	{
		MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setCancelable(false);

		// Ids of 0 or less become null, and newInstance then leaves those entries out of the
		// arguments. The message string is parsed as HTML.
		return MessageDialogFragment.newInstance(titleId > 0 ? context.getString(titleId) : null,
				message != null ? Html.fromHtml(message) : null, posId > 0 ? context.getString(posId) : null,
				negId > 0 ? context.getString(negId) : null, dialogTag, targetFragmentId);
	}

	/**
	 * Creates a new instance of this dialog.
	 *
	 * @param context  The context to use.
	 * @param title    The title to display or null.
	 * @param messageId  Resource containing the message in HTML format or 0.
	 * @param posId    Resource containing the positive button text text or 0.
	 * @param negId    Resource containing the negative button text.
	 * @param dialogTag Passed to {@link OnMessageDialogActionListener#onMessageDialogPositiveClicked(int, Object)}.
	 * @param targetFragmentId Id of the fragment to notify or 0 to notify the activity.
	 * @return The instance.
	 */
	public static MessageDialogFragment newInstanceWithTitle(final Context context,
			final CharSequence title, final int messageId, final int posId, final int negId, final int dialogTag,
			final int targetFragmentId)
	{
		MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setCancelable(false);

		// The message resource is read as a plain string and then parsed as HTML.
		return MessageDialogFragment.newInstance(title, messageId > 0 ? Html.fromHtml(context.getString(messageId)) : null,
				posId > 0 ? context.getString(posId) : null,
				negId > 0 ? context.getString(negId) : null, dialogTag, targetFragmentId);
	}

	/**
	 * Creates a new instance of this dialog.
	 *
	 * @param context  The context to use.
	 * @param titleId  Resource containing the title or 0.
	 * @param messageId  Resource containing the text to display or 0.
	 * @param posId    Resource containing the positive button text text or 0.
	 * @param negId    Resource containing the negative button text.
	 * @param dialogTag Passed to {@link OnMessageDialogActionListener#onMessageDialogPositiveClicked(int, Object)}.
	 * @param targetFragmentId Id of the fragment to notify or 0 to notify the activity.
	 * @return The instance.
	 */
	public static MessageDialogFragment newInstanceFromResources(final Context context,
			final int titleId, final int messageId, final int posId, final int negId, final int dialogTag,
			final int targetFragmentId)
	{
		MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setCancelable(false);

		// getText keeps styling defined in the resource, unlike getString.
		return MessageDialogFragment.newInstance(titleId > 0 ? context.getString(titleId) : null,
				messageId > 0 ? context.getText(messageId) : null, posId > 0 ? context.getString(posId) : null,
				negId > 0 ? context.getString(negId) : null, dialogTag, targetFragmentId);
	}

	/**
	 * Prepares an instance of this dialog.
	 * @param title    The title to display or null.
	 * @param message  The message to display or null.
	 * @param posId    The label of the positive button ("Yes", "OK", ...) or null.
	 * @param negId    The label of the negative button ("No", "Abort", ...) or null.
	 * @param dialogTag Passed to {@link OnMessageDialogActionListener#onMessageDialogPositiveClicked(int, Object)}.
	 * @param targetFragmentId Id of the fragment to notify or 0 to notify the activity.
	 * @return The instance.
	 */
	public static MessageDialogFragment newInstance(final CharSequence title,
			final CharSequence message, final String posId, final String negId, final int dialogTag,
			final int targetFragmentId)
	{
		final MessageDialogFragment d = new MessageDialogFragment();
		// Back and touches outside do not dismiss the dialog, so the user must pick a button.
		d.setCancelable(false);

		final Bundle args = new Bundle();

		// Empty or null values are left out of the arguments, so onCreateDialog reads null and
		// skips that part of the dialog.
		if (!TextUtils.isEmpty(title))
		{
			args.putCharSequence("title", title);
		}//if
		if (!TextUtils.isEmpty(message))
		{
			args.putCharSequence("message", message);
		}//if
		if (!TextUtils.isEmpty(posId))
		{
			args.putString("positiveButtonText", posId);
		}//if
		if (!TextUtils.isEmpty(negId))
		{
			args.putString("negativeButtonText", negId);
		}//if

		// Tag and target id go into the arguments so they survive recreation. onCreateDialog
		// copies them back into the fields.
		args.putInt("dialogTag", dialogTag);
		args.putInt("targetFragmentId", targetFragmentId);

		d.setArguments(args);
		return d;
	}

	/**
	 * By default, message text is left aligned. This property
	 * specifies whether the message text is centered horizontally.
	 */
	public void setCenteredMessage(final boolean enable)
	{
		// Needs the arguments set by newInstance, and must be called before the dialog is created,
		// because it is read only in onCreateDialog.
		getArguments().putBoolean("centeredMessageText", enable);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		CharSequence title = args.getCharSequence("title", null);
		CharSequence message = args.getCharSequence("message", null);
		String positiveButtonText = args.getString("positiveButtonText", null);
		String negativeButtonText = args.getString("negativeButtonText", null);
		boolean centeredMessage = args.getBoolean("centeredMessageText", false);
		// The button callbacks and onCancel read these fields, so they hold valid values only once
		// this method has run.
		targetFragmentId = args.getInt("targetFragmentId", 0);
		dialogTag = args.getInt("dialogTag");
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (!TextUtils.isEmpty(title))
		{
			builder.setTitle(title);
		}//if

		if (!TextUtils.isEmpty(message))
		{
			if (centeredMessage)
			{
				// A custom view is used because the message set through setMessage keeps the
				// default left alignment.
				TextView messageTextView = (TextView) getActivity().getLayoutInflater().inflate(
					R.layout.dialog_message, null);
				messageTextView.setText(message);
				builder.setView(messageTextView);
			}//if
			else
			{
				builder.setMessage(message);
			}//else
		}//if

		if (!TextUtils.isEmpty(positiveButtonText))
		{
			builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					getTargetListener().onMessageDialogPositiveClicked(dialogTag, userData);
				}
			});
		}//if

		if (!TextUtils.isEmpty(negativeButtonText))
		{
			builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					getTargetListener().onMessageDialogNegativeClicked(dialogTag, userData);
				}
			});
		}//if

		return builder.create();
	}

	/**
	 * Specifies some user-defined data object that is passed on to the {@link com.telmero.telmero.MessageDialogFragment.OnMessageDialogActionListener}.
	 * @param userData The object.
	 */
	public void setUserData(final Object userData)
	{
		this.userData = userData;
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		// A cancel is reported as the negative choice, as the listener interface documents.
		getTargetListener().onMessageDialogNegativeClicked(dialogTag, userData);
	}
}
