/*
 * Lets the user type a memory poke as "address, value" and hand it to the App instance. Each edit
 * re-runs parsePoke so the apply button is enabled only while the text parses. The apply button
 * and the keyboard's Done action both call applyPoke, which sends the poke, clears the field and
 * shows what was poked. The close button dismisses the dialog, and the soft keyboard is requested
 * once the view has been set up.
 */
package com.telmero.telmero;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telmero.telmero.system.App;

import app.loader.SamsungKeyboardCheck;
import app.model.Poke;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Dialog to enter pokes.
 */
public class PokeDialogFragment extends DialogFragment implements View.OnClickListener
{
	private Button applyButton;
	private EditText pokeInput;
	private TextView messageView;

	private void showKeyboard()
	{
		// Display soft keyboard
		if (pokeInput.requestFocus())
		{
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null)
				inputMethodManager.showSoftInput(pokeInput, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Parses a poke expression and returns the parsed poke.
	 * @param s The poke expression (address, value)
	 * @return The parsed poke or null when input was in invalid format.
	 */
	protected static Poke parsePoke(final String s)
	{
		// The comma is returned as its own token, so " 16384 , 255 " yields "16384", "," and
		// "255", and each is trimmed before use; the separator check below relies on this.
		final StringTokenizer pokeTokenizer = new StringTokenizer(s, ",", true);
		Poke result = null;

		try
		{
			// Empty or comma-only input makes nextToken throw NoSuchElementException, and text
			// that is not a whole number throws NumberFormatException; both leave result null.
			final int address = Integer.parseInt(pokeTokenizer.nextToken().trim());
			final String sep = pokeTokenizer.nextToken().trim();
			if (sep.equals(","))
			{
				// ok, we have a second token
				final int value = Integer.parseInt(pokeTokenizer.nextToken().trim());

				// The address must fit 0 to 65535 and the value 0 to 255; for example "65536,1" or
				// "16384,256" give null.
				if (address >= 0 && address <= 0xFFFF && value >= 0 && value <= 0xFF)
					result = new Poke(address, value);
			}
		}
		catch (NumberFormatException | NoSuchElementException ignored)
		{
			// ignored
		}

		return result;
	}

	protected void applyPoke()
	{
		final String pokeText = pokeInput.getText().toString();
		// applyPoke repeats the parse rather than trusting the button state, since the Done action
		// can call it while the button is disabled.
		final Poke poke = parsePoke(pokeText);
		if (poke != null)
		{
			App.getOrCreateInstance(getActivity()).enterPoke(poke);

			// Clear input to avoid entry of same poke again.
			pokeInput.setText("");
			// The message uses pokeText, read before the field was cleared, so it shows the poke
			// just applied.
			messageView.setText(String.format(getString(R.string.poked_memory_fmt), pokeText));
		}
		else
		{
			Toast toast = Toast.makeText(getActivity(), R.string.enter_valid_poke, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onClick(final View view)
	{
		// Only the apply and close buttons have this listener, so any click other than close means
		// apply.
		if (view.getId() == R.id.close_button)
			dismiss();
		else
			applyPoke();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dlg;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState)
	{
		// Inflate the poke entry layout
		final View view = inflater.inflate(R.layout.enter_pokes, container, false);

		applyButton = view.findViewById(R.id.apply_button);
		applyButton.setOnClickListener(this);
		// The field starts empty, which never parses, so the button starts disabled until the text
		// watcher finds a valid poke.
		applyButton.setEnabled(false);

		Button closeButton = view.findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);

		pokeInput = view.findViewById(R.id.edit_text1);
		pokeInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView textView, final int actionId,
					final KeyEvent keyEvent)
			{
				// Returning true consumes the Done action; other actions fall through to the
				// default handling.
				if (EditorInfo.IME_ACTION_DONE == actionId)
				{
					applyPoke();
					return true;
				}

				return false;
			}
		});

		pokeInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int start,
					final int count, final int after)
			{
				// nothing to do
			}

			@Override
			public void onTextChanged(final CharSequence charSequence, final int start,
					final int before, final int count)
			{
				// nothing to do
			}

			@Override
			public void afterTextChanged(final Editable editable)
			{
				final Poke poke = parsePoke(editable.toString());
				applyButton.setEnabled(poke != null);
			}
		});

		// Numeric-only input is set only when this check passes; otherwise the field keeps its
		// layout's input type.
		if (SamsungKeyboardCheck.isNotSamsungKeyboard(getActivity()))
		{
			// Switch to numeric input only when the keyboard check allows it.
			pokeInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}

		// Posting to the field's queue runs showKeyboard after this method returns and the view is
		// attached, when requestFocus can succeed.
		pokeInput.post(this::showKeyboard);

		messageView = view.findViewById(R.id.message);
		return view;
	}

	/**
	 * Creates a new instance of this dialog.
	 * @return The new instance.
	 */
	public static PokeDialogFragment newInstance()
	{
		final PokeDialogFragment fragment = new PokeDialogFragment();
		return fragment;
	}
}
