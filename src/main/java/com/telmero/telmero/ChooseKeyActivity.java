/*
 * Lets the user pick one key on an on-screen ZX keyboard and returns it to the calling fragment as
 * a byte extra named "selectedKey". start launches the activity for a result with the current key.
 * onCreate shows that key's name, or a "none" placeholder for 0, and registers the activity with
 * the keyboard fragment so each key release updates the choice. The edit text only displays the
 * choice, since touch, key, selection and soft-keyboard input are suppressed. OK returns the
 * choice, Cancel returns RESULT_CANCELED and Reset sets it back to 0.
 */
package com.telmero.telmero;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.model.KeyNames;

import com.telmero.telmero.model.ZxKeyboardLayout;
import com.telmero.telmero.widget.ZxKeyboardView;

public class ChooseKeyActivity extends Activity implements ZxKeyboardView.KeyboardActionListener{
	
	private EditText keyEditText;
	private ZxKeyboardFragment keyboardFragment;
	/**
	 * A value of 0 means no key. This is the value sent back when OK is pressed.
	 */
	private byte selectedKey;
	
	/**
	 * The caller's onActivityResult receives the chosen key under requestCode.
	 */
	public static void start(Fragment fragment, int requestCode, byte selectedKey) {
		Intent intent = new Intent(fragment.getActivity(), ChooseKeyActivity.class);
		intent.putExtra("selectedKey", selectedKey);
		fragment.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onKeyPressed(ZxKeyboardLayout.Key key) {
		// NOP
	}

	@Override
	public void onKeyReleased(ZxKeyboardLayout.Key key) {
		// The choice is taken on release, not on press, and each release overwrites the earlier
		// one.
		selectedKey = key.virtualKeyCode;
		keyEditText.setText(KeyNames.getKeyName(selectedKey));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_key);
		// A missing extra falls back to 0, which is shown as the "none" placeholder.
		selectedKey = getIntent().getByteExtra("selectedKey", (byte)0);
		Button cancelButton = findViewById(R.id.cancel_button);
		Button okButton = findViewById(R.id.ok_button);
		Button resetButton = findViewById(R.id.reset_button);
		keyEditText = findViewById(R.id.edit_text1);
		// The cast requires the layout's keyboardFragment to be a ZxKeyboardFragment.
		keyboardFragment = (ZxKeyboardFragment)getFragmentManager().findFragmentById(R.id.keyboardFragment);
		
		// Set up the event listeners
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyEditText.setText(R.string.none_brackets);
				selectedKey = 0;
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("selectedKey", selectedKey);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		});
		
		keyboardFragment.setKeyboardActionListener(this);
	
		if (selectedKey == 0) {
			keyEditText.setText(R.string.none_brackets);
		} else {
			keyEditText.setText(KeyNames.getKeyName(selectedKey));
		}
		
		keyEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
                final EditText et = (EditText) v ;
                // The input type is switched to TYPE_NULL only while the touch is handled, so the
                // cursor can still move but the soft keyboard never opens.
                final int inType = et.getInputType();
                et.setInputType(InputType.TYPE_NULL); // disable the soft keyboard and other input
                et.onTouchEvent(event); // process touch events to allow cursor to move as usual
                et.setInputType(inType); // restore input type
                return true; // prevent the event from being further processed
			}			
		});
		
		keyEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// NOP, no action
			}
		});
		
		keyEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Swallow printed characters, backspace and forward delete so the text can't be edited
				return event.isPrintingKey() || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL;
			}
		});
		
		// Returning false from onCreateActionMode cancels the selection action mode, so no copy or
		// paste menu appears.
		keyEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
		});
		
		// This keeps the soft keyboard hidden when the window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Posting to the edit text defers setKeyChooserMode until its message queue runs the task,
		// after onCreate has returned.
		keyEditText.post(new Runnable() {
			@Override
			public void run() {
				keyboardFragment.setKeyChooserMode(true);
			}
		});
	}
}
