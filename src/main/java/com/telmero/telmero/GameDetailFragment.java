/*
 * Shows one game's settings as a grouped list and starts the game from it. rebuildItems decides
 * which sections and rows exist from the game's flags and the detected controller type, and the
 * GroupedDataSource callbacks turn those lists into headers and typed rows. Row clicks open
 * dialogs, the key chooser, documents, save slots or playGame, and the dialog callbacks write the
 * choice into the shared GameData and set dirty. saveIfDirty persists those edits on pause and
 * before a launch. Cloud slot state arrives asynchronously and is ignored once the view is
 * destroyed. onCreate loads the game, onViewCreated builds the items and adapter, and onResume
 * refreshes slot dates and rebuilds.
 */
package com.telmero.telmero;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.telmero.telmero.system.App;

import app.cloud.CloudResult;
import app.cloud.CloudStorage;
import app.loader.InputDeviceUtils;
import app.model.AnalogueInputMode;
import app.model.AxesLock;
import app.model.ButtonLabel;
import app.model.ControllerButton;
import app.model.GameData;
import app.model.GameDataArchive;
import app.model.JoystickType;
import app.model.KeyNames;
import app.model.MediaEntry;
import app.model.ScreenFilter;
import app.model.ScreenRotation;
import app.model.SpectrumModel;
import app.ui.AdapterRow;
import app.ui.GroupedAdapter;
import app.ui.GroupedDataSource;
import app.ui.TiledBackgroundDrawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is its own adapter data source and its own listener for every dialog it opens. Each
 * dialog is created with this.getId() and a request code, and its answer comes back through
 * onItemSelected or the message dialog callbacks.
 */
public class GameDetailFragment extends RubberListFragment implements GroupedDataSource, SelectOneDialogFragment.SelectOneListener, MessageDialogFragment.OnMessageDialogActionListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Bundle key for the game's file name key. onCreate throws if it is missing and passes its
	 * value to GameDataArchive.loadGameData.
	 */
	private static final String ARG_GAME_FILENAME = "gameFileName"; // String
	/**
	 * Reported by getViewTypeCount. getItemViewType returns RowViewType ordinals, so this count
	 * has to match that enum's size.
	 */
	static final int viewTypeCount = RowViewType.values().length;

	/**
	 * Indexed by ControllerButton ordinal in bindAdditionalButton, bindControl and
	 * bindGestureSetup, so the entries must follow that enum's declaration order exactly.
	 */
	private static final int[] controlIcons = new int[] { 
		R.drawable.smallthumbpad,     // thumbPad
		R.drawable.smallfirebuttonred,    // redButton
		R.drawable.smallfirebuttongreen,  // greenButton
		R.drawable.smallfirebuttonblue,   // blueButton
		R.drawable.smallfirebuttonyellow, // yellowButton
		R.drawable.gp_ls,
		R.drawable.gp_button_a,           // a
		R.drawable.gp_button_b,           // b
		R.drawable.gp_button_x,           // x
		R.drawable.gp_button_y,           // y
		R.drawable.gp_rs_up,              // rightStickUp
		R.drawable.gp_rs_down,            // rightStickDown
		R.drawable.gp_rs_left,            // rightStickLeft
		R.drawable.gp_rs_right,           // rightStickRight
		R.drawable.gp_l1,                 // l1
		R.drawable.gp_r1,                 // r1
		R.drawable.gp_l2,                 // l2
		R.drawable.gp_r2,                 // r2 
		R.drawable.panup,                 // panUp
		R.drawable.pandown,               // panDown
		R.drawable.panleft,               // panLeft
		R.drawable.panright,              // panRight
		R.drawable.swipeup,               // swipeUp
		R.drawable.swipedown,             // swipeDown
		R.drawable.swipeleft,             // swipeLeft
		R.drawable.swiperight,            // swipeRight
		R.drawable.twofingertap,          // twoFingerTap
		R.drawable.threefingertap,        // threeFingerTap
	};

	/**
	 * True while a cloud slot download is running. While it is set, slot rows are disabled and the
	 * cloud row shows its progress bar. Failure and onPause clear it, and onCloudDownloaded drops
	 * any result that arrives after it was cleared.
	 */
	private boolean cloudLoading;
	private LayoutInflater inflater;
	private App app;
	/**
	 * Re-detected on each rebuildItems. It selects the label map in controlLabels and which
	 * additional-button and gesture rows an uploaded game shows.
	 */
	private ScreenFilter controllerType = ScreenFilter.None;
	private CloudStorage cloudManager;
	/**
	 * Modified date of the cloud save, or null when none is known. A null date disables the cloud
	 * slot row and shows it as empty.
	 */
	private Date cloudSaveDate;
	
	/**
	 * The adapter currently set on the list. getEntry maps a flat list position to a header flag,
	 * a section index and a child index.
	 */
	private GroupedAdapter rows;

	/**
	 * Ordinals are passed as dialog request codes and turned back into constants in onItemSelected
	 * with values()[request]. Each dialog must therefore be opened with the ordinal of the
	 * constant whose handler expects that dialog's index space.
	 */
	enum DialogRequestCode { SELECT_PROMPT_OR_SELECT_MODEL, SELECT_PROMPT_OR_SELECT_MODEL_EX, SELECT_JOYSTICK, SELECT_AXES_LOCKING, SELECT_THUMBPAD_ROTATION, SELECT_MOTION_SENSOR_MODE, SELECT_MODEL, SELECT_MEDIA };
	/**
	 * Ordinals serve as the adapter's view type ids. getView inflates a different layout for each
	 * constant, and the default layout is plain TEXT.
	 */
	enum RowViewType	{ HEADER, TEXT, TEXT_2_LINES, TEXT_CENTERED, TEXT_WITH_SWITCH_BUTTON, TEXT_2_LINES_WITH_SWITCH_BUTTON, ICON_AND_TEXT, ICON_AND_TWO_LINES_TEXT, CLOUD_SLOT };
    /**
     * Stored as the row view's tag and reused when the view is recycled. A field stays null when
     * the layout has no such view, so a bind method may only touch the fields that its row's view
     * type inflates.
     */
    static class ViewHolder {
		TextView title;
		TextView subtitle;
		ImageView icon;
		Switch toggle;
		ProgressBar progress;
	}

	/**
	 * Constants are added to sections in display order by rebuildItems. Each group index in the
	 * adapter is an index into that list.
	 */
	enum SectionType { PLAY, GAME_SLOTS, HARDWARE, JOYSTICK, ADDITIONAL_BUTTONS, GESTURE_SETUP, HINTS_TIPS, CONTROLS, DOCUMENTS, THUMBPAD, KEYBOARD, GAME_CENTER, MOTION_SENSOR }
	enum DocumentItem { INSTRUCTIONS, ADDENDUM, HISTORY }
	enum HardwareItem { MODEL, SPEED_BOOST }
	enum KeyboardItem { USE_SYSTEM_KEYBOARD, TRANSPARENT_KEYBOARD, STICKY_SHIFT_KEYS }
	/**
	 * One row each in the PLAY section. The constant doubles as the request remembered in
	 * pendingPlayAction while a dialog interrupts playGame.
	 */
	enum PlayAction { FAST_PLAY, LOAD, UPGRADE, RESUME }
	enum HintsTipsItem { TIPSHOP, ENTER_POKES}
	enum ThumbPadItem { ANALOGUE, AXES_LOCK, ROTATION, MIRROR_Y_AXIS }
	enum MotionSensorItem { ENABLED, MODE }

	/**
	 * Loaded in onCreate and edited in place by every handler. It is written back only through
	 * saveIfDirty.
	 */
	private GameData game;
	/**
	 * Labels for the current controllerType. Only buttons present here get CONTROLS rows, and
	 * bindControl reads the label and description from it.
	 */
	private Map<ControllerButton, ButtonLabel> controlLabels;
	private ArrayList<HardwareItem> hardwareItems;
	private ArrayList<ControllerButton> controlItems;
	private ArrayList<ControllerButton> additionalButtonItems;
	private ArrayList<ControllerButton> gestureItems;
	private ArrayList<HintsTipsItem> hintsTipsItems;
	private ArrayList<PlayAction> playItems;
	private ArrayList<DocumentItem> documentItems;
	private ArrayList<KeyboardItem> keyboardItems;

	/**
	 * Ordered list of visible sections. Child rows come from the matching item list, except
	 * JOYSTICK and GAME_SLOTS, whose counts getChildCount derives from the game itself.
	 */
	private ArrayList<SectionType> sections;
	private ArrayList<ThumbPadItem> thumbPadItems;
	private ArrayList<MotionSensorItem> motionSensorItems;

	/**
	 * Set by every handler that changes the game. saveIfDirty clears it after writing the archive,
	 * so it controls whether a pause or launch triggers a save.
	 */
	private boolean dirty;
	/**
	 * Set in onDestroyView and cleared in onViewCreated. Asynchronous cloud callbacks check it
	 * before they touch the adapter.
	 */
	private boolean destroyed;
	/**
	 * Records which mapping the key chooser is editing, because the result only arrives later in
	 * onActivityResult. For JOYSTICK the paired row is an index into keyJoyMappings; for
	 * ADDITIONAL_BUTTONS and GESTURE_SETUP it is a ControllerButton ordinal.
	 */
	private SectionType chooseKeySection;
	/**
	 * Meaning depends on chooseKeySection. It is saved in instance state together with the
	 * section, so a result arriving after recreation still lands on the right mapping.
	 */
	private int chooseKeyRow;
	/**
	 * Used to rerun playGame after a dialog callback has returned, rather than from inside that
	 * callback.
	 */
	private final Handler handler = new Handler();
	/**
	 * Replays the pending action with both dialog flags false, so none of playGame's three
	 * interrupting dialogs can appear again. Used after the model prompt and after the start-game
	 * alert.
	 */
	private final Runnable reloadRunnable = new Runnable() { public void run() { GameDetailFragment.this.playGame(GameDetailFragment.this.pendingPlayAction, false, false); }};
	/**
	 * Replays the pending action after a part was chosen. Only the part chooser is skipped, so the
	 * start-game alert and the model prompt can still follow.
	 */
	private final Runnable playMediaRunnable = new Runnable() { public void run() { GameDetailFragment.this.playGame(GameDetailFragment.this.pendingPlayAction, false, true); }};

	/**
	 * The action interrupted by a dialog. It is kept across recreation under the "playItemClicked"
	 * key.
	 */
	private PlayAction pendingPlayAction = PlayAction.FAST_PLAY;
	/**
	 * Index passed to app.loadGame by playGame. Only the SELECT_MEDIA dialog changes it, so a
	 * later play without a part choice reuses the last chosen part.
	 */
	private int selectedMediaIndex = 0;
	
	/**
	 * PDFs open in an external viewer when one is installed; if none is found, the in-app web view
	 * is given a placeholder address that it cannot load. Other documents open in the web view.
	 */
	private void openDocument(DocumentItem documentItem) {
		String path = null;
		String title = null;
		
		switch (documentItem) {
		case INSTRUCTIONS:
			path = this.game.getInstructionsUrl();
			title = this.getString(R.string.instructions);
			break;
		case ADDENDUM:
			path = this.game.getAddendumUrl();
			title = this.getString(R.string.addendum);
			break;
		case HISTORY:
			path = this.game.getHistoryUrl();
			title = this.getString(R.string.history);
			break;
		default:
			return;
		}

		// Parsed only so the last path segment can be tested. The same path string is what the web
		// view receives for non-PDF documents.
		Uri pdfUri = Uri.parse(path);

		String lastPathSegment = pdfUri.getLastPathSegment();
		// The match ignores case, so "Manual.PDF" counts as a PDF. A path with no last segment
		// falls through to the web view.
		if(lastPathSegment != null && lastPathSegment.toLowerCase(Locale.US).endsWith(".pdf")) {
			Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
			pdfViewIntent.setType("application/pdf");
			// Grants the viewer read access to the URI. This matters for the content URI built
			// below, which the viewer could not open otherwise.
			pdfViewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				pdfViewIntent.setDataAndType(FileProvider.getUriForFile(this.getContext(), "com.telmero.fileprovider", new File(pdfUri.getPath())), "application/pdf");
			} else {
				pdfViewIntent.setDataAndType(pdfUri, "application/pdf");
			}
			
			path = "broken://no.pdf.reader"; 
			
			try {
			    // On success the method returns here. Only when no activity can handle the intent
			    // does control reach the web view below.
			    startActivity(pdfViewIntent);
			    return;
			} catch (ActivityNotFoundException e) {
			}
		}
    	
		ThemedWebViewActivity.start(this.getActivity(), title, path, true);
	}
	
	/**
	 * Slot indexes 0 to length-1 are local save slots. Index length is the extra cloud row, which
	 * getChildCount adds on top of the save date array.
	 */
	private void onSlotClicked(int slotNum) {
		String slotPath = this.game.getGameSlotPath(slotNum);
		// The cloud row first sets cloudLoading and refreshes, so the row shows progress and every
		// slot is disabled. It then downloads asynchronously, and onCloudDownloaded finishes the
		// load.
		if (slotNum == this.game.getGameSlotSaveDates().length) {
			this.cloudLoading = true;
			((GroupedAdapter)this.getListAdapter()).notifyDataSetChanged();
			
			GameDetailFragment df = this;
			this.cloudManager.download(this.game, r -> df.onCloudDownloaded(r));
		} else {
			// A local slot loads that slot's snapshot path with media index 0 and without normal
			// loading. A successful load opens the display activity.
			if (this.app.loadGame(this.game.getFileNameKey(), 0, slotPath, this.game.getModel(), false)) {
				ZxDisplayActivity.start(this.getActivity(), this.game.getFileNameKey());
			} else {
				this.showLoadFailedDialog();
			}
		}
	}
	
	/**
	 * Stores the ControllerButton ordinal as the row, which onActivityResult turns back into a
	 * button. The key chooser starts on the current mapping, and request code 100 marks the result
	 * as a key choice.
	 */
	private void chooseGestureKey(ControllerButton button) {
		this.chooseKeySection = SectionType.GESTURE_SETUP;
		this.chooseKeyRow = button.ordinal();
		ChooseKeyActivity.start(this, 100, this.game.getButtonMapping(button));
	}
	
	/**
	 * Decodes the extended list opened by showModelExDialog. Index 0 means prompt. Then come one
	 * entry per model before ZX_128K, then two entries for ZX_128K and each later model, normal
	 * first and USR 0 second.
	 */
	private void onModelExSelected(int index) {
		if (index == 0) {
			this.game.setPromptForMode(true);
		} else {
			SpectrumModel model;
			boolean usr0;
			// With k as ZX_128K's ordinal, index k+1 gives offset 0, which is ZX_128K normal.
			// Index k+2 gives offset 1, which is ZX_128K USR 0. Index k+3 gives offset 2, which is
			// model k+1 normal, because offset / 2 picks the model and offset & 1 picks USR 0.
			if (index - 1 >= SpectrumModel.ZX_128K.ordinal()) {
				model = SpectrumModel.values()[SpectrumModel.ZX_128K.ordinal() + (index - 1 - SpectrumModel.ZX_128K.ordinal()) / 2];
				usr0 = ((index - 1 - SpectrumModel.ZX_128K.ordinal()) & 1) == 1;
			} else {
				model = SpectrumModel.values()[index - 1];
				usr0 = false;
			}
			this.game.setModel(model);
			this.game.setUsr0(usr0);
			this.game.setPromptForMode(false);
		}
		
		((GroupedAdapter)this.getListAdapter()).notifyDataSetChanged();
		this.dirty = true;
	}

	/**
	 * Decodes the plain list, where index 0 is prompt and index i is model ordinal i-1. USR 0 is
	 * cleared because this list has no USR 0 entries.
	 */
	private void onPromptModelSelected(int index) {
		if (index == 0) {
			this.game.setPromptForMode(true);
		} else {
			SpectrumModel model = SpectrumModel.values()[index - 1];
			this.game.setUsr0(false);
			this.game.setModel(model);
			this.game.setPromptForMode(false);
		}
		
		((GroupedAdapter)this.getListAdapter()).notifyDataSetChanged();
		this.dirty = true;
	}

	/**
	 * A game already in USR 0 mode gets the extended list, so its current choice can be shown as
	 * selected. Otherwise the plain list preselects 0 for prompt, or the model ordinal plus 1.
	 */
	private void showModelDialog(HardwareItem clickedItem) {
	 	switch (clickedItem) {
		case MODEL:
			if (this.game.isUsr0())
				this.showModelExDialog(clickedItem);
    		else
    			SelectOneDialogFragment.newInstance(this.getString(R.string.hardware), null, R.array.prompt_model_selection, this.game.isPromptForMode() ? 0 : this.game.getModel().ordinal() + 1, DialogRequestCode.SELECT_PROMPT_OR_SELECT_MODEL.ordinal(), this.getId()).show(this.getFragmentManager(), "promptOrSelectModelDlg");
			break;
		}
	}
	
	/**
	 * Reached directly by a long press on a hardware row. Only the MODEL row opens anything.
	 */
	private void showModelExDialog(HardwareItem clickedItem) {
	 	switch (clickedItem) {
		case MODEL:
			int modelItem = this.game.getModel().ordinal();

			// 128K and later models each have a normal and a USR 0 entry
			if (this.game.getModel().ordinal() >= SpectrumModel.ZX_128K.ordinal()) {
				// Inverse of the decoding in onModelExSelected. For model k+1 in USR 0 mode this
				// gives k+2, plus one for USR 0 makes k+3, and the +1 for the prompt entry below
				// shows entry k+4. Decoding k+4 gives offset 3, which is model k+1 with USR 0.
				modelItem = SpectrumModel.ZX_128K.ordinal() + (modelItem - SpectrumModel.ZX_128K.ordinal()) * 2;
				if (this.game.isUsr0())
					++modelItem;
			}
			
			SelectOneDialogFragment.newInstance(this.getString(R.string.hardware), null, R.array.prompt_model_selection_ex, this.game.isPromptForMode() ? 0 : modelItem + 1, DialogRequestCode.SELECT_PROMPT_OR_SELECT_MODEL_EX.ordinal(), this.getId()).show(this.getFragmentManager(), "promptOrSelectModelExDlg");
			break;
		}
	}

	private void onHintsTipsClicked(HintsTipsItem pokesTipsItem) {
		switch (pokesTipsItem) {
		case TIPSHOP:
			// The game's infoseek id is zero-padded to seven digits in the query, so id 123
			// becomes 0000123.
			String url = String.format(Locale.US, "https://www.the-tipshop.co.uk/cgi-bin/info.pl?wosid=%07d", this.game.getInfoseekId());
			String title = String.format(this.getString(R.string.the_tipshop_fmt), this.game.getTitle());
			ThemedWebViewActivity.start(this.getActivity(), title, url, true);
			break;
		case ENTER_POKES:
			PokeDialogFragment.newInstance().show(this.getFragmentManager(), "enterPokesDlg");
			break;
		}
	}
	
	/**
	 * Row 0 is the joystick type row and opens the type picker. Rows 1 to 5 edit
	 * keyJoyMappings[row-1] through the key chooser, in the up, down, left, right, fire order of
	 * bindJoystick's icons.
	 */
	private void onJoystickClicked(int joystickItem) {
		if (joystickItem == 0) {
			SelectOneDialogFragment.newInstance(this.getString(R.string.joystick_emulation), null, R.array.joystick_selection, this.game.getJoystickType().ordinal(), DialogRequestCode.SELECT_JOYSTICK.ordinal(), this.getId()).show(this.getFragmentManager(), "selectJoystickDlg");
		} else {
			this.chooseKeySection = SectionType.JOYSTICK;
			this.chooseKeyRow = joystickItem - 1;
			ChooseKeyActivity.start(this, 100, this.game.getKeyJoyMappings()[this.chooseKeyRow]);
		}
	}

	/**
	 * Applies the picked joystick type and rebuilds the item lists.
	 */
	private void onJoystickTypeSelected(int selected) {
		JoystickType oldJoystickType = this.game.getJoystickType();
		this.game.setJoystickType(JoystickType.values()[selected]);
		this.rebuildItems();
		// True exactly when COMCOM is entered or left. Only then does the JOYSTICK child count
		// change between 1 and 6.
		if (oldJoystickType != JoystickType.COMCOM && this.game.getJoystickType() == JoystickType.COMCOM || oldJoystickType == JoystickType.COMCOM && this.game.getJoystickType() != JoystickType.COMCOM) {
			// Builds a fresh GroupedAdapter over the new counts instead of notifying the old one.
			// The first visible position and its pixel offset are restored afterwards so the list
			// does not jump.
			int savePosition = this.getListView().getFirstVisiblePosition();
			View previousView = this.getListView().getChildAt(0);
			// An empty list has no child 0, so the offset falls back to 0.
			int top = previousView != null ? previousView.getTop() : 0;
			this.setListAdapter(this.rows = new GroupedAdapter(this));
			this.getListView().setSelectionFromTop(savePosition, top);
		} else {
			((GroupedAdapter)this.getListAdapter()).notifyDataSetChanged();
		}
		this.dirty = true;
	}
	
	/**
	 * Answers the model prompt that playGame shows. The pending action is then rerun through
	 * reloadRunnable, whose false flags keep the prompt from reappearing.
	 */
	private void onModelSelected(int selected) {
		this.game.setModel(SpectrumModel.values()[selected]);
		this.dirty = true;
		this.handler.post(this.reloadRunnable);
	}
	
	/**
	 * Only MODE opens a dialog; ENABLED has no click action here.
	 */
	private void onMotionSensorClicked(MotionSensorItem motionSensorItem) {
		switch (motionSensorItem) {
		case MODE:
			SelectOneDialogFragment.newInstance(this.getString(R.string.motion_sensor_section), null, R.array.motion_sensor_selection, this.game.getMotionSensorMode().ordinal(), DialogRequestCode.SELECT_MOTION_SENSOR_MODE.ordinal(), this.getId()).show(this.getFragmentManager(), "selectMotionSensorModeDlg");
			break;
		}
	}
	
	/**
	 * Index 0 also turns the sensor off, so the mode and the use flag stay consistent.
	 */
	private void onMotionSensorModeSelected(int selected) {
		this.game.setMotionSensorMode(AnalogueInputMode.values()[selected]);
		this.game.setUseMotionSensor(selected != 0);
		((GroupedAdapter)this.getListAdapter()).notifyDataSetChanged();
		this.dirty = true;
	}
	
	/**
	 * dialogPartOption allows the part chooser, and dialogPromptLoadOptions allows the start-game
	 * alert and the model prompt. At most one dialog is shown per call, checked in that order.
	 * Each one records pendingPlayAction and returns, and its callback later reruns playGame
	 * through a posted runnable. RESUME never shows a dialog and loads the autosave snapshot.
	 */
	private void playGame(PlayAction playAction, boolean dialogPartOption, boolean dialogPromptLoadOptions) {
		String snapshotFile = null;
		boolean loadGame = false;

		// UPGRADE rows start nothing here.
		if (playAction == PlayAction.UPGRADE)
			return;

		if (PlayAction.FAST_PLAY == playAction || PlayAction.LOAD == playAction) {
			// The part chooser preselects entry 0, and its labels come from the game's media
			// entries in order.
			if (dialogPartOption && this.game.hasMediaEntries()) {
				List<CharSequence> labels = new ArrayList<CharSequence>();
				for (MediaEntry media : this.game.getMediaEntries()) {
					labels.add(media.getLabel());
				}
				
				SelectOneDialogFragment.newInstanceWithArray(R.string.choose_part_title, 0, labels.toArray(new CharSequence[0]), 0, DialogRequestCode.SELECT_MEDIA.ordinal(), this.getId()).show(this.getFragmentManager(), "selectMediaDlg");
    			this.pendingPlayAction = playAction;
				return;
			} else if (dialogPromptLoadOptions && !this.game.isUploaded() && !this.game.isShownStartGameAlert() && !TextUtils.isEmpty(this.game.getStartGameAlert())) {
				// Request code 100 is handled by onMessageDialogNegativeClicked. That handler
				// posts reloadRunnable, which also skips the model prompt.
				MessageDialogFragment.newInstance(this.getString(R.string.before_you_start), this.game.getStartGameAlert(), null, this.getString(R.string.ok), 100, this.getId()).show(this.getFragmentManager(), "beforeYouStartDlg");
    			this.pendingPlayAction = playAction;
    			this.game.setShownStartGameAlert(true);
    			this.dirty = true;
				return;
			} else if (dialogPromptLoadOptions && this.game.shouldPromptForMode()) {
				SelectOneDialogFragment.newInstance(this.getString(R.string.model), null, R.array.model_selection, this.game.getModel().ordinal(), DialogRequestCode.SELECT_MODEL.ordinal(), this.getId()).show(this.getFragmentManager(), "selectModelDlg");
    			this.pendingPlayAction = playAction;
				return;
			}
		}

		// FAST_PLAY keeps both defaults: no snapshot and no normal loading. LOAD asks for normal
		// loading, and RESUME passes the autosave path as the snapshot.
		switch (playAction) {
		case FAST_PLAY:
			break;
		case LOAD:
			loadGame = true;
			break;
		case RESUME:
			snapshotFile = this.game.getAutosavePath();
			break;
		case UPGRADE:
		}

		// Saving before the launch means the loaded game and the emulator see the settings just
		// edited.
		this.saveIfDirty();

		if (this.app.loadGame(this.game.getFileNameKey(), this.selectedMediaIndex, snapshotFile, this.game.getModel(), loadGame)) {
			ZxDisplayActivity.start(this.getActivity(), this.game.getFileNameKey());
		} else {
			// Request code 101 has no handler, so this dialog only informs.
			MessageDialogFragment.newInstanceFromResources(this.getActivity(), R.string.load_failed_title, R.string.load_failed_description, 0, R.string.ok, 101, this.getId()).show(this.getActivity().getFragmentManager(), null);
		}
	}

	private void onThumbPadRotationSelected(int selected) {
		this.game.setThumbPadRotation(ScreenRotation.values()[selected]);
		((GroupedAdapter)this.getListAdapter()).notifyDataSetChanged();
		this.dirty = true;
	}

	/**
	 * MIRROR_Y_AXIS and ANALOGUE are changed by the switch inside their row, so clicking them
	 * opens nothing.
	 */
	private void onThumbPadOptionClicked(ThumbPadItem thumbPadItem) {
		switch (thumbPadItem) {
		case AXES_LOCK:
			SelectOneDialogFragment.newInstance(this.getString(R.string.axes_locking), null, R.array.axes_locking_selection, this.game.getAxesLock().ordinal(), DialogRequestCode.SELECT_AXES_LOCKING.ordinal(), this.getId()).show(this.getFragmentManager(), "selectAxesLockingDlg");
			break;
		case ROTATION:
			SelectOneDialogFragment.newInstance(this.getString(R.string.rotation), null, R.array.thumbpad_rotation_selection, this.game.getThumbPadRotation().ordinal(), DialogRequestCode.SELECT_THUMBPAD_ROTATION.ordinal(), this.getId()).show(this.getFragmentManager(), "selectThumbPadRotationDlg");
			break;
		}
	}


	/**
	 * Replaces every item list and must be followed by notifyDataSetChanged or a new adapter,
	 * because getChildCount and the bind methods read these lists. RZX files get only an optional
	 * speed boost row. Games that were not uploaded get play, slots, documents, controls and
	 * hints. Uploaded games get the full set of editable sections.
	 */
	private void rebuildItems() {
		this.sections = new ArrayList<SectionType>();
		this.playItems = new ArrayList<PlayAction>();
		this.documentItems = new ArrayList<DocumentItem>();
		this.controlItems = new ArrayList<ControllerButton>();
		this.additionalButtonItems = new ArrayList<ControllerButton>();
		this.gestureItems = new ArrayList<ControllerButton>();
		this.keyboardItems = new ArrayList<KeyboardItem>();
		this.hardwareItems = new ArrayList<HardwareItem>();
		this.hintsTipsItems = new ArrayList<HintsTipsItem>();
		this.thumbPadItems = new ArrayList<ThumbPadItem>();
		this.motionSensorItems = new ArrayList<MotionSensorItem>();
		// Detected again on each rebuild, so a controller connected while paused changes the rows
		// on the next onResume.
		this.controllerType = InputDeviceUtils.detectControllerType();
		this.controlLabels = this.game.getMappingsFor(this.controllerType);

		this.sections.add(SectionType.PLAY);
		this.playItems.add(PlayAction.FAST_PLAY);
		if (this.game.allowsNormalLoading() || this.game.isDskFile())
			this.playItems.add(PlayAction.LOAD);
		// RESUME appears only when this game is not the running one, has an autosave, and is
		// neither BASIC nor RZX.
		if (!this.app.isCurrentGame(this.game) && this.game.hasAutosave() && !this.game.isBasicGame() && !this.game.isRzxFile())
			this.playItems.add(PlayAction.RESUME);
		if (this.game.hasUpgradePack())
			this.playItems.add(PlayAction.UPGRADE);
		
		if (this.game.isRzxFile()) {
			if (this.game.allowsSpeedBoost()) {
				this.sections.add(SectionType.HARDWARE);
				this.hardwareItems.add(HardwareItem.SPEED_BOOST);
			}
		} else if (!this.game.isUploaded()) { // local
			// Local games with an upgrade pack get no save slot section.
			if (!this.game.hasUpgradePack())
				this.sections.add(SectionType.GAME_SLOTS);
			if (!TextUtils.isEmpty(this.game.getInstructionsFileName()))
				this.documentItems.add(DocumentItem.INSTRUCTIONS);
			if (!TextUtils.isEmpty(this.game.getAddendumFileName()))
				this.documentItems.add(DocumentItem.ADDENDUM);
			if (!TextUtils.isEmpty(this.game.getHistoryFileName()))
				this.documentItems.add(DocumentItem.HISTORY);
			// DOCUMENTS is added only when at least one document file name is set, so the section
			// never shows empty.
			if (this.documentItems.size() > 0)
				this.sections.add(SectionType.DOCUMENTS);
			if (this.game.isBasicGame()) {
				this.sections.add(SectionType.KEYBOARD);
				this.keyboardItems.add(KeyboardItem.STICKY_SHIFT_KEYS);
			}
			if (this.game.allowsSpeedBoost()) {
				this.sections.add(SectionType.HARDWARE);
				this.hardwareItems.add(HardwareItem.SPEED_BOOST);
			}
			// Rows follow ControllerButton order and include only buttons labelled for the current
			// controller type.
			for (ControllerButton button : ControllerButton.values()) {
				if (this.controlLabels.containsKey(button))
					this.controlItems.add(button);
			}
			if (this.controlItems.size() > 0)
				this.sections.add(SectionType.CONTROLS);
			// Hints need a positive infoseek id to build the page address in onHintsTipsClicked.
			if (this.game.getInfoseekId() > 0 && !this.game.hasUpgradePack()) {
				this.sections.add(SectionType.HINTS_TIPS);
				this.hintsTipsItems.add(HintsTipsItem.TIPSHOP);
				this.hintsTipsItems.add(HintsTipsItem.ENTER_POKES);
			}
		} else { // uploaded
			// On uploaded games the MODEL row appears only for tape files. JOYSTICK has no item
			// list because getChildCount derives its rows from the joystick type.
			this.sections.add(SectionType.GAME_SLOTS);
			this.sections.add(SectionType.HARDWARE);
			if (this.game.isTapeFile())
				this.hardwareItems.add(HardwareItem.MODEL);
			this.hardwareItems.add(HardwareItem.SPEED_BOOST);
			this.sections.add(SectionType.JOYSTICK);
			
			this.sections.add(SectionType.ADDITIONAL_BUTTONS);
			// EnumSet.range is inclusive and follows ControllerButton declaration order. A
			// constant added inside any of these ranges therefore adds a row and needs an icon at
			// its ordinal in controlIcons.
			if (ScreenFilter.None == this.controllerType) {
				this.additionalButtonItems.addAll(EnumSet.range(ControllerButton.GREEN_BUTTON, ControllerButton.YELLOW_BUTTON));
				this.gestureItems.addAll(EnumSet.range(ControllerButton.PAN_UP, ControllerButton.THREE_FINGER_TAP));
			} else {
				if (ScreenFilter.Standard == this.controllerType) {
					this.additionalButtonItems.addAll(EnumSet.range(ControllerButton.B, ControllerButton.Y));
					this.additionalButtonItems.addAll(EnumSet.range(ControllerButton.L1, ControllerButton.R1));
					this.gestureItems.addAll(EnumSet.range(ControllerButton.PAN_UP, ControllerButton.PAN_RIGHT));
					this.gestureItems.addAll(EnumSet.range(ControllerButton.SWIPE_LEFT, ControllerButton.THREE_FINGER_TAP));
				} else {
					this.additionalButtonItems.addAll(EnumSet.range(ControllerButton.B, ControllerButton.Y));
					this.additionalButtonItems.addAll(EnumSet.range(ControllerButton.L1, ControllerButton.R2));
					this.additionalButtonItems.addAll(EnumSet.range(ControllerButton.RIGHT_STICK_UP, ControllerButton.RIGHT_STICK_RIGHT));
					this.gestureItems.addAll(EnumSet.range(ControllerButton.TWO_FINGER_TAP, ControllerButton.THREE_FINGER_TAP));
				}
			}
			this.sections.add(SectionType.THUMBPAD);
			this.thumbPadItems.add(ThumbPadItem.AXES_LOCK);
			this.thumbPadItems.add(ThumbPadItem.ROTATION);
			this.thumbPadItems.add(ThumbPadItem.MIRROR_Y_AXIS);
			this.sections.add(SectionType.KEYBOARD);
			this.keyboardItems.add(KeyboardItem.USE_SYSTEM_KEYBOARD);
			this.keyboardItems.add(KeyboardItem.TRANSPARENT_KEYBOARD);
			this.keyboardItems.add(KeyboardItem.STICKY_SHIFT_KEYS);
			// Gesture rows are added after the keyboard section, so their section comes later in
			// the list.
			if (this.gestureItems.size() > 0)
				this.sections.add(SectionType.GESTURE_SETUP);
			this.sections.add(SectionType.HINTS_TIPS);
			this.hintsTipsItems.add(HintsTipsItem.ENTER_POKES);
		}
	}
	
   	/**
   	 * Writes the archive and clears the flag. When this game is the running one its config is also
   	 * applied to the app straight away, so the change does not wait for the next launch.
   	 */
   	private void saveIfDirty() {
   		if (this.dirty) {
			GameDataArchive.saveGameData(this.game);
			this.dirty = false;
			if (this.game.equals(this.app.getCurrentGame())) {
				this.app.applyGameConfig(this.game);
			}
		}
	}

	/**
	 * A mapping of 0 means no key and shows the "none" text. Any other code is shown by its key
	 * name.
	 */
	private void bindAdditionalButton(ControllerButton button, ViewHolder viewHolder) {
   		viewHolder.icon.setImageDrawable(this.getResources().getDrawable(controlIcons[button.ordinal()])); 
   		byte button1Code = this.game.getButtonMapping(button);
   		if (button1Code == 0)
   			viewHolder.title.setText(this.getString(R.string.none_brackets));
   		else
   			viewHolder.title.setText(KeyNames.getKeyName(button1Code));
	}

	/**
	 * A subtitle is set only when the label has a description. getControlViewType picks the
	 * two-line layout in exactly that case, so the subtitle view exists whenever it is used.
	 */
	private void bindControl(int index, ViewHolder viewHolder) {
		ControllerButton button = this.controlItems.get(index);
		ButtonLabel buttonLabel = this.controlLabels.get(button);
		viewHolder.title.setText(buttonLabel.getLabel());
		if (!TextUtils.isEmpty(buttonLabel.getDescription())) {
			viewHolder.subtitle.setText(buttonLabel.getDescription());
		}
		viewHolder.icon.setImageDrawable(this.getResources().getDrawable(controlIcons[button.ordinal()])); 
	}
	
	private void bindDocument(DocumentItem documentItem, ViewHolder viewHolder) {
		switch (documentItem) {
		case INSTRUCTIONS:
			viewHolder.title.setText(this.getString(R.string.original_instructions));
			break;
		case ADDENDUM:
			viewHolder.title.setText(this.getString(R.string.addendum));
			break;
		case HISTORY:
			viewHolder.title.setText(this.getString(R.string.history));
			break;
		default:
			throw new UnsupportedOperationException("Don't know how to handle: " + documentItem.toString());
		}
	}
	
	/**
	 * The cloud row uses cloudSaveDate and toggles its icon and progress bar. Every other row
	 * reads the local save date array.
	 */
	private void bindGameSlot(int slotNumber, ViewHolder viewHolder) {
		Date saveDate;
		Date[] saveDates = this.game.getGameSlotSaveDates();
		if (slotNumber == saveDates.length) {
			saveDate = this.cloudSaveDate;
			viewHolder.icon.setVisibility(this.cloudLoading ? View.GONE : View.VISIBLE);
			viewHolder.progress.setVisibility(this.cloudLoading ? View.VISIBLE : View.GONE);
		} else
			saveDate = saveDates[slotNumber];
		
		// An empty slot shows the "empty" text. Titles count from 1, so saved slot 0 reads "1. "
		// followed by its short date and time.
		String dateString = (saveDate == null) ? this.getString(R.string.empty_brackets) : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(saveDate);
		viewHolder.title.setText(String.format("%d. %s", slotNumber + 1, dateString));
		// Disabled text mirrors isItemEnabled: an empty slot, or any slot while a cloud download
		// runs. getView re-enables recycled titles before binding.
		viewHolder.title.setEnabled(saveDate != null && !this.cloudLoading);
	}
	
	private void bindGestureSetup(ControllerButton gesture, ViewHolder viewHolder) {
   		viewHolder.icon.setImageDrawable(this.getResources().getDrawable(controlIcons[gesture.ordinal()]));
   		// Same "none" rule for code 0 as bindAdditionalButton.
   		byte gestureCode = this.game.getButtonMapping(gesture);
   		if (gestureCode == 0)
   			viewHolder.title.setText(this.getString(R.string.none_brackets));
   		else
   			viewHolder.title.setText(KeyNames.getKeyName(gestureCode));
	}
	
	private void bindHardware(HardwareItem hardwareItem, ViewHolder viewHolder) {
		switch (hardwareItem) {
		case SPEED_BOOST:
			viewHolder.title.setText(this.getString(R.string.speed_boost));
			// The listener is removed before setChecked. Otherwise a recycled switch would fire
			// the previous row's listener and mark the game dirty merely by being bound.
			viewHolder.toggle.setOnCheckedChangeListener(null);
			viewHolder.toggle.setChecked(this.game.isSpeedBoost());
			viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            GameDetailFragment.this.game.setSpeedBoost(isChecked);
		            GameDetailFragment.this.dirty = true;
			    }
			});
			break;
		
		case MODEL:
			viewHolder.title.setText(this.getString(R.string.model));
			String description = null;
			// Snapshot files show "automatic" instead of a model.
			if (this.game.isSnapshotFile())
				description = this.getString(R.string.automatic_brackets);
    		else if (this.game.isPromptForMode())
    			description = this.getString(R.string.prompt_bracket);
			else {
				// model name strings have consecutive ids in model order
				description = this.getString(this.game.getModel().ordinal() + R.string.model_name_0);
				if (this.game.isUsr0())
					description = String.format("%s %s", description, this.getString(R.string.usr0_mode_suffix));
			}
			viewHolder.subtitle.setText(description);
			break;
		}
	}

	private void bindHintsTips(HintsTipsItem item, ViewHolder viewHolder) {
		switch (item) {
		case TIPSHOP:
			viewHolder.title.setText(this.getString(R.string.the_tipshop));
			break;
		case ENTER_POKES:
			viewHolder.title.setText(this.getString(R.string.enter_multiface_pokes));
			break;
		}
	}

	private void bindJoystick(int joystickItem, ViewHolder viewHolder) {
		final int joystickResources[] = {
				R.drawable.joystick_up,    // up
				R.drawable.joystick_down,  // down
				R.drawable.joystick_left,  // left
				R.drawable.joystick_right, // right
				R.drawable.smallfirebuttonred, // fire
		};

		// Row 0 is the joystick type row. Rows 1 to 5 show the icon and the key mapped at row-1,
		// which is why COMCOM reports 6 children.
		if (joystickItem == 0) {
			viewHolder.title.setText(this.getText(R.string.joystick));
			// joystick type name strings have consecutive ids in type order
			viewHolder.subtitle.setText(this.getString(this.game.getJoystickType().ordinal() + R.string.joystick_type_0));
			viewHolder.icon.setImageDrawable(this.getResources().getDrawable(R.drawable.kempston)); 
		} else {
			viewHolder.icon.setImageDrawable(this.getResources().getDrawable(joystickResources[joystickItem - 1])); 
			byte keyCode = this.game.getKeyJoyMappings()[joystickItem - 1]; 
    		if (keyCode != 0)
	   			viewHolder.title.setText(KeyNames.getKeyName(keyCode));
	   		else
	   			viewHolder.title.setText(this.getText(R.string.none_brackets));
		}
	}

	/**
	 * STICKY_SHIFT_KEYS and TRANSPARENT_KEYBOARD set a subtitle, which getKeyboardViewType backs
	 * with the two-line switch layout. USE_SYSTEM_KEYBOARD uses the one-line layout and sets none.
	 */
	private void bindKeyboard(KeyboardItem keyboardItem, ViewHolder viewHolder) {
		switch (keyboardItem) {
		case STICKY_SHIFT_KEYS:
			viewHolder.title.setText(this.getString(R.string.sticky_shift_keys));
			viewHolder.subtitle.setText(this.getString(R.string.spectrum_keyboard_only_brackets));
			// Cleared before each setChecked for the same recycled-switch reason as in
			// bindHardware.
			viewHolder.toggle.setOnCheckedChangeListener(null);
			viewHolder.toggle.setChecked(this.game.isStickyShiftKeys());
			viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            GameDetailFragment.this.game.setStickyShiftKeys(isChecked);
		            GameDetailFragment.this.dirty = true;
			    }
			});
			break;
		case USE_SYSTEM_KEYBOARD:
			viewHolder.title.setText(this.getString(R.string.use_system_keyboard));
			viewHolder.toggle.setOnCheckedChangeListener(null);
			viewHolder.toggle.setChecked(this.game.isUseSystemKeyboard());
			viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            GameDetailFragment.this.game.setUseSystemKeyboard(isChecked);
		            GameDetailFragment.this.dirty = true;
			    }
			});
			break;
		case TRANSPARENT_KEYBOARD:
			viewHolder.title.setText(this.getString(R.string.transparent_keyboard));
			viewHolder.subtitle.setText(this.getString(R.string.spectrum_keyboard_only_brackets));
			viewHolder.toggle.setOnCheckedChangeListener(null);
			viewHolder.toggle.setChecked(this.game.isTransparentKeyboard());
			viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            GameDetailFragment.this.game.setTransparentKeyboard(isChecked);
		            GameDetailFragment.this.dirty = true;
			    }
			});
			break;
		}
	}

	private void bindMotionSensor(MotionSensorItem motionSensorItem, ViewHolder viewHolder) {
		viewHolder.title.setText(this.getText(R.string.motion_sensor_mode));
		// The mode ordinal indexes a two-entry array: disabled text first, analogue joystick
		// second.
		viewHolder.subtitle.setText(this.getText(new int[] { R.string.disabled_brackets, R.string.analogue_joystick }[this.game.getMotionSensorMode().ordinal()]));
	}

	private void bindPlay(PlayAction item, ViewHolder viewHolder) {
		// For BASIC games the first play row resets to BASIC whether or not the game is running.
		if (this.game.isBasicGame() && item == PlayAction.FAST_PLAY) {
			viewHolder.title.setText(this.getString(R.string.reset_to_basic));
			return;
		}

    	// A running game gets reload titles and any other game gets play titles. Games with
    	// neither normal loading nor DSK get the plain title on the first row instead of the fast
    	// variant.
    	if (this.app.isCurrentGame(this.game)) {
    		switch (item) {
    		case FAST_PLAY:
    			if (!this.game.allowsNormalLoading() && !this.game.isDskFile())
        			viewHolder.title.setText(this.getString(R.string.reload));
        		else
            		viewHolder.title.setText(this.getString(R.string.fast_reload));
    			break;
    		case LOAD:
    			if (this.game.isDskFile())
    				viewHolder.title.setText(this.getString(R.string.reload));
    			else
    				viewHolder.title.setText(this.getString(R.string.reload_dub_dub));
    			break;
    		}
    	} else {
    		switch (item) {
    		case FAST_PLAY:
    			if (!this.game.allowsNormalLoading() && !this.game.isDskFile())
        			viewHolder.title.setText(this.getString(R.string.play));
        		else
            		viewHolder.title.setText(this.getString(R.string.fast_play));
    			break;
    		case LOAD:
        		if (this.game.isDskFile())
        			viewHolder.title.setText(this.getString(R.string.load_caps));
        		else
        			viewHolder.title.setText(this.getString(R.string.load_dub_dub));
    			break;
    		}
    	}
    	
    	// RESUME and UPGRADE titles are set here because neither switch above covers them.
    	if (item == PlayAction.RESUME) {
    		viewHolder.title.setText(this.getString(R.string.resume_previous_game));
    	} else if (item == PlayAction.UPGRADE) {
    		viewHolder.title.setText(this.getString(R.string.upgrade_to_full_version));
    	}
	}

	private void bindThumbPad(ThumbPadItem thumbPadItem, ViewHolder viewHolder) {
		// Indexed by AxesLock ordinal; the entries must follow that enum's order.
		final int[] axesLockingText = new int[] {
				R.string.none_brackets,
				R.string.left_right,
			    R.string.up_down,
			    R.string.left_right_up,
			    R.string.left_right_down,
			    R.string.diagonals,
			    R.string.left_right_up_down,
		};
		// Indexed by ScreenRotation ordinal, so the entries must follow that enum's order.
		final int[] rotationText = new int[] {
				R.string.none_brackets,
				R.string.clockwise_45,
				R.string.counterclockwise_45,
		};

		switch (thumbPadItem) {
		case MIRROR_Y_AXIS:
			viewHolder.title.setText(this.getString(R.string.mirror_y_axis));
			// Cleared before each setChecked for the same recycled-switch reason as in
			// bindHardware.
			viewHolder.toggle.setOnCheckedChangeListener(null);
			viewHolder.toggle.setChecked(this.game.isMirrorYAxis());
			viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            GameDetailFragment.this.game.setMirrorYAxis(isChecked);
		            GameDetailFragment.this.dirty = true;
			    }
			});
			break;
		case ANALOGUE:
			viewHolder.title.setText(this.getString(R.string.analogue_thumb_pad));
			viewHolder.subtitle.setText(this.getString(R.string.requires_game_support));
			viewHolder.toggle.setOnCheckedChangeListener(null);
			viewHolder.toggle.setChecked(this.game.isAnalogueThumbpad());
			viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            GameDetailFragment.this.game.setAnalogueThumbpad(isChecked);
		            GameDetailFragment.this.dirty = true;
			    }
			});
			break;
		case AXES_LOCK:
			viewHolder.title.setText(this.getText(R.string.axes_locking));
			viewHolder.subtitle.setText(this.getText(axesLockingText[this.game.getAxesLock().ordinal()]));
			break;
		case ROTATION:
			viewHolder.title.setText(this.getText(R.string.rotation));
			viewHolder.subtitle.setText(this.getText(rotationText[this.game.getThumbPadRotation().ordinal()]));
			break;
		}
	}

	/**
	 * JOYSTICK, GAME_SLOTS and CONTROLS pass the raw child index because their binders resolve it
	 * themselves. The other sections look up the item in their list first.
	 */
	private void bindRow(AdapterRow row, ViewHolder holder) {
		switch (this.getRowSection(row)) {
		case JOYSTICK:
			this.bindJoystick(row.getIndex(), holder);
			break;
		case ADDITIONAL_BUTTONS:
			this.bindAdditionalButton(this.additionalButtonItems.get(row.getIndex()), holder);
			break;
		case GESTURE_SETUP:
			this.bindGestureSetup(this.gestureItems.get(row.getIndex()), holder);
			break;
		case PLAY:
            this.bindPlay(this.playItems.get(row.getIndex()), holder);
			break;
		case GAME_SLOTS:
			this.bindGameSlot(row.getIndex(), holder);
			break;
		case DOCUMENTS:
			this.bindDocument(this.documentItems.get(row.getIndex()), holder);
			break;
		case HARDWARE:
			this.bindHardware(this.hardwareItems.get(row.getIndex()), holder);
			break;
		case KEYBOARD:
			this.bindKeyboard(this.keyboardItems.get(row.getIndex()), holder);
			break;
		case HINTS_TIPS:
			this.bindHintsTips(this.hintsTipsItems.get(row.getIndex()), holder);
			break;
		case CONTROLS:
			this.bindControl(row.getIndex(), holder);
			break;
		case THUMBPAD:
			this.bindThumbPad(this.thumbPadItems.get(row.getIndex()), holder);
			break;
		case MOTION_SENSOR:
			this.bindMotionSensor(this.motionSensorItems.get(row.getIndex()), holder);
			break;
		case GAME_CENTER:
			holder.title.setText("*** NOT IMPLEMENTED ***");
			break;
		}
	}
	
	/**
	 * Request code 101 has no handler in onMessageDialogNegativeClicked, so the dialog only
	 * informs.
	 */
	private void showLoadFailedDialog() {
		MessageDialogFragment.newInstanceFromResources(this.getActivity(), R.string.load_failed_title, R.string.load_failed_description, 0, R.string.ok, 101, this.getId()).show(this.getActivity().getFragmentManager(), null);
	}

	/**
	 * Must agree with bindControl: a description selects the two-line layout that has a subtitle
	 * view.
	 */
	private int getControlViewType(int index) {
		ControllerButton button = this.controlItems.get(index);
		return TextUtils.isEmpty(this.controlLabels.get(button).getDescription()) ? RowViewType.ICON_AND_TEXT.ordinal() : RowViewType.ICON_AND_TWO_LINES_TEXT.ordinal();
	}

	/**
	 * The index equal to the date array length is the cloud row and gets its own layout with icon
	 * and progress views.
	 */
	private int getGameSlotViewType(int index) {
		if (index == this.game.getGameSlotSaveDates().length)
			return RowViewType.CLOUD_SLOT.ordinal();
		else
			return RowViewType.TEXT.ordinal();
	}

	/**
	 * The row types here must provide the views bindHardware uses: a switch for SPEED_BOOST and a
	 * subtitle for MODEL.
	 */
	private int getHardwareViewType(HardwareItem hardwareItem) {
		switch (hardwareItem) {
		case SPEED_BOOST:
			return RowViewType.TEXT_WITH_SWITCH_BUTTON.ordinal();
		case MODEL:
			return RowViewType.TEXT_2_LINES.ordinal();
		default:
			return RowViewType.TEXT.ordinal();
		}
	}

	private int getHintsTipsViewType(HintsTipsItem item) {
		return RowViewType.TEXT.ordinal();
	}

	private int getJoystickViewType(int index) {
		return (index == 0) ? RowViewType.ICON_AND_TWO_LINES_TEXT.ordinal() : RowViewType.ICON_AND_TEXT.ordinal();
	}
	
	/**
	 * Only USE_SYSTEM_KEYBOARD lacks a subtitle, matching bindKeyboard.
	 */
	private int getKeyboardViewType(KeyboardItem keyboardItem) {
		if (keyboardItem == KeyboardItem.USE_SYSTEM_KEYBOARD)
			return RowViewType.TEXT_WITH_SWITCH_BUTTON.ordinal();
		else
			return RowViewType.TEXT_2_LINES_WITH_SWITCH_BUTTON.ordinal();
	}

	/**
	 * MIRROR_Y_AXIS has no subtitle. ANALOGUE has both a subtitle and a switch, and AXES_LOCK and
	 * ROTATION show their value as a subtitle.
	 */
	private int getThumbPadViewType(ThumbPadItem item) {
		switch (item) {
		case MIRROR_Y_AXIS:
			return RowViewType.TEXT_WITH_SWITCH_BUTTON.ordinal();
		case ANALOGUE:
			return RowViewType.TEXT_2_LINES_WITH_SWITCH_BUTTON.ordinal();
		default:
			return RowViewType.TEXT_2_LINES.ordinal();
		}
	}

	/**
	 * Header rows carry a section index too, so this also works for a header position.
	 */
	private SectionType getRowSection(AdapterRow row) {
		return this.sections.get(row.getSectionIndex());
	}

	private void onCloudDownloaded(CloudResult result) {
		// Results are dropped once the view is gone, or once onPause or a failure cleared
		// cloudLoading. Without this check a late download could still start a game.
		if (this.destroyed || !this.cloudLoading)
			return;
		if (result.isSuccess()) {
	    	// A successful result carries the downloaded file. cloudLoading stays set after a
	    	// successful load, and onPause clears it when the display activity takes over.
	    	this.loadSnapshotFile(this.game, (File) result.getValue());
		} else {
			this.cloudLoading = false;
			this.showLoadFailedDialog();
			((GroupedAdapter)this.getListAdapter()).notifyDataSetChanged();
		}
	}
	
	private void onCloudDateLoaded(CloudResult result) {
		// A failure or a destroyed view only clears the date. No refresh happens here, so the row
		// keeps what it showed until the next rebind.
		if (!result.isSuccess() || this.destroyed) {
			this.cloudSaveDate = null;
		} else {
    		this.cloudSaveDate = (Date) result.getValue();
    		((GroupedAdapter)this.getListAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Loads the downloaded file as a snapshot, exactly like a local slot. A failure resets the
	 * cloud row and reports the error.
	 */
	private void loadSnapshotFile(GameData gameData, File file) {
		if (this.app.loadGame(this.game.getFileNameKey(), 0, file.getAbsolutePath(), this.game.getModel(), false)) {
			ZxDisplayActivity.start(this.getActivity(), this.game.getFileNameKey());
		} else {
			this.cloudLoading = false;
			this.showLoadFailedDialog();
			((GroupedAdapter)this.getListAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Same flow as chooseGestureKey, with the row stored as the ControllerButton ordinal.
	 */
	private void chooseAdditionalButtonKey(ControllerButton button) {
		this.chooseKeySection = SectionType.ADDITIONAL_BUTTONS;
		this.chooseKeyRow = button.ordinal();
		ChooseKeyActivity.start(this, 100, this.game.getButtonMapping(button));
	}	
	
	private void onAxesLockingSelected(int axesLocking) {
		this.game.setAxesLock(AxesLock.values()[axesLocking]);
		((GroupedAdapter)this.getListAdapter()).notifyDataSetChanged();
		this.dirty = true;
	}

	/**
	 * Fragments are recreated by the framework through a public no-argument constructor. The game
	 * arrives through the arguments bundle instead.
	 */
	public GameDetailFragment() {
	}
	
	@Override
	public void onItemSelected(int request, int selected) {
		// The request code is the DialogRequestCode ordinal and the selection is the picked list
		// index. Each handler decodes that index in its own list's layout.
		switch (DialogRequestCode.values()[request]) {
		case SELECT_PROMPT_OR_SELECT_MODEL: this.onPromptModelSelected(selected); break;
		case SELECT_PROMPT_OR_SELECT_MODEL_EX: this.onModelExSelected(selected); break;
		case SELECT_JOYSTICK: this.onJoystickTypeSelected(selected); break;
		case SELECT_AXES_LOCKING: this.onAxesLockingSelected(selected); break;
		case SELECT_THUMBPAD_ROTATION: this.onThumbPadRotationSelected(selected); break;
		case SELECT_MOTION_SENSOR_MODE: this.onMotionSensorModeSelected(selected); break;
		case SELECT_MODEL: this.onModelSelected(selected); break;
		// The chosen part index is stored before playMediaRunnable reruns the pending action, so
		// playGame loads that part.
		case SELECT_MEDIA: this.selectedMediaIndex = selected; this.handler.post(this.playMediaRunnable); break;
		}
	}

	/**
	 * A cancelled dialog leaves pendingPlayAction as it was and launches nothing.
	 */
	@Override
	public void onDialogCancelled(int request) {
	}

	@Override
	public int getGroupCount() {
		return this.sections.size();
	}

	@Override
	public int getChildCount(int groupIndex) {
		// JOYSTICK has 6 rows for COMCOM: the type row plus five key rows. Otherwise it has only
		// the type row. GAME_SLOTS has one row per save date plus the cloud row.
		switch (this.sections.get(groupIndex)) {
		case JOYSTICK: return (this.game.getJoystickType() == JoystickType.COMCOM) ? 6 : 1; 
		case ADDITIONAL_BUTTONS: return this.additionalButtonItems.size();
		case GESTURE_SETUP: return this.gestureItems.size();
		case PLAY: return this.playItems.size(); 
		case GAME_SLOTS: return this.game.getGameSlotSaveDates().length + 1; 
		case DOCUMENTS: return this.documentItems.size(); 
		case HARDWARE: return this.hardwareItems.size(); 
		case KEYBOARD: return this.keyboardItems.size(); 
		case HINTS_TIPS: return this.hintsTipsItems.size(); 
		case CONTROLS: return this.controlItems.size(); 
		case THUMBPAD: return this.thumbPadItems.size();
		case MOTION_SENSOR: return this.motionSensorItems.size();
		}
		// Reached only for GAME_CENTER, the one section constant without a case above.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isItemEnabled(int groupedPosition) {
		// Headers never take clicks. CONTROLS rows only display labels, and slot rows need saved
		// data and no running cloud download.
		AdapterRow row = this.rows.getEntry(groupedPosition);
		int childPosition = row.getIndex();

		if (row.isHeader())
			return false;

		switch (this.getRowSection(row)) {
		case GAME_SLOTS:
			if (this.cloudLoading)
				return false;
			else if (childPosition == this.game.getGameSlotSaveDates().length)
				return this.cloudSaveDate != null;
			else
				return this.game.getGameSlotSaveDates()[childPosition] != null;
		case CONTROLS:
			return false;
		default:
			return true;
		}
	}

	@Override
	public CharSequence getGroupTitle(int groupIndex) {
		// CONTROLS uses the game's override text when set, otherwise the formatted joystick name.
		// Those name strings are read via the same consecutive-id arithmetic as the joystick type
		// strings.
		switch (this.sections.get(groupIndex)) {
		case JOYSTICK: return this.getString(R.string.joystick_emulation);
		case ADDITIONAL_BUTTONS: return this.getString(R.string.additional_buttons);
		case GESTURE_SETUP: return this.getString(R.string.gestures);
		case PLAY: return this.game.getTitle(); 
		case GAME_SLOTS: return this.game.isBasicGame() ? this.getString(R.string.saved_program_slots) : this.getString(R.string.saved_game_slots);
		case DOCUMENTS: return this.getString(R.string.instructions);
		case HARDWARE: return this.getString(R.string.hardware);
		case KEYBOARD: return this.getString(R.string.keyboard);
		case HINTS_TIPS: return this.game.isUploaded() ? this.getString(R.string.poke_memory) : this.getString(R.string.hints_tips_pokes);
		case CONTROLS: return TextUtils.isEmpty(this.game.getJoystickTypeOverride()) ? String.format(this.getString(R.string.controls_fmt), this.getString(this.game.getJoystickType().ordinal() + R.string.joystick_name_0)) :  this.game.getJoystickTypeOverride();
		case THUMBPAD: return this.getString(R.string.thumb_pad_section);
		case MOTION_SENSOR: return this.getString(R.string.motion_sensor_section);
		case GAME_CENTER: return this.getString(R.string.high_scores_achievements);
		default:
			break;
		}
		return "*** NOT IMPLEMENTED ***";
	}

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
    	// Headers get their own type. The other rows delegate to per-section helpers that must
    	// match what the bind methods touch.
    	AdapterRow row = this.rows.getEntry(position);
    	
    	if (row.isHeader())
    		return RowViewType.HEADER.ordinal();
    	
		switch (this.getRowSection(row)) {
		case JOYSTICK: return this.getJoystickViewType(row.getIndex());
		case ADDITIONAL_BUTTONS: return RowViewType.ICON_AND_TEXT.ordinal();
		case GESTURE_SETUP: return RowViewType.ICON_AND_TEXT.ordinal();
		case PLAY: return RowViewType.TEXT_CENTERED.ordinal(); 
		case GAME_SLOTS: return this.getGameSlotViewType(row.getIndex());
		case HARDWARE: return this.getHardwareViewType(this.hardwareItems.get(row.getIndex()));
		case KEYBOARD: return this.getKeyboardViewType(this.keyboardItems.get(row.getIndex()));
		case HINTS_TIPS: return this.getHintsTipsViewType(this.hintsTipsItems.get(row.getIndex()));
		case CONTROLS: return this.getControlViewType(row.getIndex());
		case THUMBPAD: return this.getThumbPadViewType(this.thumbPadItems.get(row.getIndex()));
		case MOTION_SENSOR: return RowViewType.TEXT_2_LINES.ordinal();
		default:
		}

		return RowViewType.TEXT.ordinal();
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// New views are inflated only when nothing is recycled, with a layout chosen from the
		// row's view type. The holder keeps the found subviews for later binding.
		AdapterRow row = this.rows.getEntry(position);
        ViewHolder holder;
        View view;

        if (convertView == null) {
            holder = new ViewHolder();

        	if (row.isHeader()) {
        		view = this.inflater.inflate(android.R.layout.preference_category, null);
        		holder.title = view.findViewById(android.R.id.title);
            } else {
	            // Turns the type id back into its enum constant. Any type without a case, such as
	            // TEXT, gets the platform's one-line layout.
	            switch (RowViewType.values()[this.getItemViewType(position)]) {
	            case TEXT_2_LINES:
		            view = this.inflater.inflate(R.layout.simple_list_item_2, null);
		            holder.title = view.findViewById(R.id.text1);
		            holder.subtitle = view.findViewById(R.id.text2);
		            break;
	            case ICON_AND_TEXT:
		            view = this.inflater.inflate(R.layout.icon_list_item_1, null);
		            holder.title = view.findViewById(R.id.text1);
		            holder.icon = view.findViewById(R.id.image1);
		            break;
	            case ICON_AND_TWO_LINES_TEXT:
		           	view = this.inflater.inflate(R.layout.icon_list_item_2, null);
		            holder.title = view.findViewById(R.id.text1);
		            holder.subtitle = view.findViewById(R.id.text2);
		            holder.icon = view.findViewById(R.id.image1);
		            break;
	            case TEXT_WITH_SWITCH_BUTTON:
		    	    view = this.inflater.inflate(R.layout.simple_list_item_1_switch, null);
		            holder.title = view.findViewById(R.id.text1);
		    	    holder.toggle = view.findViewById(R.id.switch1);
		           	break;
	            case TEXT_2_LINES_WITH_SWITCH_BUTTON:
		    	    view = this.inflater.inflate(R.layout.simple_list_item_2_switch, null);
		            holder.title = view.findViewById(R.id.text1);
		            holder.subtitle = view.findViewById(R.id.text2);
		    	    holder.toggle = view.findViewById(R.id.switch1);
		           	break;
	            case TEXT_CENTERED:
	            	view = this.inflater.inflate(R.layout.simple_list_item_1_centered, null);
		    	    holder.title = view.findViewById(R.id.text1);
	            	break;
	            case CLOUD_SLOT:
	            	view = this.inflater.inflate(R.layout.cloud_slot_cell, null);
		    	    holder.title = view.findViewById(android.R.id.text1);
		    	    holder.icon = view.findViewById(R.id.icon1);
		    	    holder.progress = view.findViewById(R.id.progressBar1);
	            	break;
	            default:
    	            view = this.inflater.inflate(android.R.layout.simple_list_item_1, null);
    	            holder.title = view.findViewById(android.R.id.text1);
    	            break;
	            }
            }
            view.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        	// bindGameSlot may have disabled this title for an earlier row. Re-enabling it first
        	// keeps a recycled view from staying greyed out.
        	holder.title.setEnabled(true);
        	view = convertView;
        }
        
        // Headers show the group title. Rows are dispatched by section to their binder.
        if (row.isHeader())
			holder.title.setText(this.getGroupTitle(row.getSectionIndex()));
		else
			this.bindRow(row, holder);

        return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 100 comes from ChooseKeyActivity. The chosen key arrives as the
		// "selectedKey" byte extra, and 0 means none.
		switch (requestCode) {
		case 100:
			if (resultCode == Activity.RESULT_OK) {
				byte keyCode = data.getByteExtra("selectedKey", (byte)0);
				// The key is stored in place: into keyJoyMappings by index for the joystick, or as
				// the mapping of the button whose ordinal was recorded.
				switch (this.chooseKeySection) {
				case JOYSTICK:
					this.game.getKeyJoyMappings()[this.chooseKeyRow] = keyCode; 
					break;
				case ADDITIONAL_BUTTONS:
				case GESTURE_SETUP:
					this.game.setButtonMapping(ControllerButton.values()[this.chooseKeyRow], keyCode);
					break;
				}
			}
			break;
		}
		// Set for every result, including cancelled ones, so the next pause saves in any case.
		this.dirty = true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// The app, storage and inflater are fetched before the arguments are checked. The archive
    	// load below needs the file name key from the arguments.
    	this.app = App.getOrCreateInstance(this.getActivity());
    	this.cloudManager = this.app.getStorage();
    	this.inflater = LayoutInflater.from(this.getActivity());
		// Restores the key chooser target and the pending play state, so a result or dialog answer
		// arriving after recreation still has its context.
		if (savedInstanceState != null) {
			this.chooseKeySection = (SectionType)savedInstanceState.getSerializable("chooseKeySection");
			this.chooseKeyRow = savedInstanceState.getInt("chooseKeyRow");
			this.pendingPlayAction = (PlayAction)savedInstanceState.getSerializable("playItemClicked");
			this.selectedMediaIndex = savedInstanceState.getInt("selectedMediaIndex");
    	}
		if (!this.getArguments().containsKey(ARG_GAME_FILENAME))
			throw new IllegalArgumentException("ARG_GAME_FILENAME was not passed");
		this.game = GameDataArchive.loadGameData(this.getArguments().getString(ARG_GAME_FILENAME));
		// The freshly loaded game has no unsaved edits yet.
		this.dirty = false;
    }

    @Override
	public void onDestroyView() {
    	// Stops a queued replay of playGame from running after the view is gone. The flag also
    	// makes late cloud callbacks return early.
    	this.handler.removeCallbacks(this.reloadRunnable);
    	this.destroyed = true;
    	super.onDestroyView();
	}
	
    @Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	    // The list's header views come before the adapter's positions.
	    position -= this.getListView().getHeaderViewsCount(); // skip the list's header views
	    
		AdapterRow row = this.rows.getEntry(position);
		
		// A long press on any hardware row goes to showModelExDialog, which opens the extended
		// list only for MODEL. That list exposes the USR 0 entries.
		switch (this.getRowSection(row)) {
		case HARDWARE:
			this.showModelExDialog(this.hardwareItems.get(row.getIndex()));
			return true;
		}
		
		return false;
	}

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        position -= l.getHeaderViewsCount(); // skip the list's header views
        
		AdapterRow row = this.rows.getEntry(position);
		
		switch (this.getRowSection(row)) {
		case JOYSTICK: this.onJoystickClicked(row.getIndex()); break;
		case ADDITIONAL_BUTTONS: this.chooseAdditionalButtonKey(this.additionalButtonItems.get(row.getIndex())); break;
		case GESTURE_SETUP: this.chooseGestureKey(this.gestureItems.get(row.getIndex())); break;
		// Clicks start playGame with both dialog flags on, so the part chooser, the start-game
		// alert and the model prompt can all interrupt.
		case PLAY: this.playGame(this.playItems.get(row.getIndex()), true, true); break;
		case GAME_SLOTS: this.onSlotClicked(row.getIndex()); break;
		case DOCUMENTS: this.openDocument(this.documentItems.get(row.getIndex())); break;
		case HARDWARE: this.showModelDialog(this.hardwareItems.get(row.getIndex())); break;
		case HINTS_TIPS: this.onHintsTipsClicked(this.hintsTipsItems.get(row.getIndex())); break;
		case THUMBPAD: this.onThumbPadOptionClicked(this.thumbPadItems.get(row.getIndex())); break;
		case MOTION_SENSOR: this.onMotionSensorClicked(this.motionSensorItems.get(row.getIndex())); break;
		}
    }

	@Override
	public void onPause() {
		super.onPause();
        
    	// Saves any edits before another screen or the emulator runs. Clearing cloudLoading makes
    	// a download that finishes later be ignored.
    	this.saveIfDirty();
    	this.cloudLoading = false;
    }
    
    @Override
	public void onResume() {
		super.onResume();
        
        // A fresh archive copy supplies the slot dates, which are copied into the existing array
        // in place. The game keeps its array reference and any unsaved edits, and the copy length
        // is the current array's length.
        System.arraycopy(GameDataArchive.loadGameData(this.game.getFileNameKey()).getGameSlotSaveDates(), 0, this.game.getGameSlotSaveDates(), 0, this.game.getGameSlotSaveDates().length);
        // Rows are rebuilt because controller type, current game and autosave state may have
        // changed while paused. The adapter already exists from onViewCreated.
        this.rebuildItems();
        ((GroupedAdapter)this.getListAdapter()).notifyDataSetChanged();

        // The cloud date is fetched only when storage is linked. Otherwise cloudSaveDate keeps its
        // value and the cloud row shows that.
        if (this.cloudManager.isLinked()) {
        	GameDetailFragment df = this;
        	this.cloudManager.fetchModifiedDate(this.game, r -> df.onCloudDateLoaded(r));
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys must match the ones read in onCreate, or restored state after recreation
		// comes back null or 0.
		outState.putSerializable("chooseKeySection", this.chooseKeySection);
		outState.putInt("chooseKeyRow", this.chooseKeyRow);
		outState.putSerializable("playItemClicked", this.pendingPlayAction);
		outState.putInt("selectedMediaIndex", this.selectedMediaIndex);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Reset because the same fragment instance can get a new view after onDestroyView set the
		// flag.
		this.destroyed = false;

        View header = this.inflater.inflate(R.layout.game_detail_header, null);
        View backgroundTile = header.findViewById(R.id.backgroundTile);
        TextView gameTitle = header.findViewById(R.id.gameTitle);
        TextView publisher = header.findViewById(R.id.publisher);
        TextView authors = header.findViewById(R.id.authors);

		BitmapDrawable background = new TiledBackgroundDrawable(this.getResources(), R.drawable.bkgnd_tile);
		background.setTileModeX(Shader.TileMode.REPEAT);
		background.setTileModeY(Shader.TileMode.REPEAT);
		backgroundTile.setBackgroundDrawable(background);
        
    	String subtitle = this.game.getPublisher();
    	String author = this.game.getAuthor();
    	
    	gameTitle.setText(this.game.getTitle());
    	
    	// With a publisher, owner-published games show the publisher alone. Other games prefix it
    	// with © and the release year.
    	if (!TextUtils.isEmpty(subtitle)) {
    		if (this.game.isAuthorOwner())
    			publisher.setText(subtitle);
    		else
    			publisher.setText(String.format("\u00a9%d %s", this.game.getDateReleased(), subtitle));
    	} else
    		publisher.setVisibility(View.GONE);

    	if (!TextUtils.isEmpty(author)) {
    		// The author line carries © and the year when the author owns the game or there is no
    		// publisher line. Otherwise it uses the "by" format.
    		if (this.game.isAuthorOwner() || TextUtils.isEmpty(subtitle))
    			authors.setText(String.format("\u00a9%d %s", this.game.getDateReleased(), author));
    		else
    			authors.setText(String.format(this.getString(R.string.by_author_format), author));
    	} else
    		authors.setVisibility(View.GONE);

		// The artwork stream is closed by try-with-resources. The rotation argument passed with
		// the artwork depends on whether the artwork is landscape.
		try (InputStream artworkStream = this.game.openArtwork()) {
			Bitmap artwork = BitmapFactory.decodeStream(artworkStream);
			
			int rotation = (this.game.hasLandscapeArtwork()) ? 82 : -8;
	        this.getRubberListView().setCassette(artwork, header, R.id.artwork, 3, rotation);
		} catch (IOException e) {
			// Without artwork the header becomes an ordinary non-selectable list header. Click
			// positions still skip it through getHeaderViewsCount.
			Log.e(this.getClass().getName(), String.format("Artwork.png for %s could not be loaded", this.game.getFileNameKey()), e);
			this.getListView().addHeaderView(header, null, false);
		}
		
		int hmargin = this.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
		// Side padding is applied to the list itself. Turning off child and padding clipping lets
		// row content draw into that padding.
		this.getListView().setPadding(hmargin, 0, hmargin, 0);
		this.getListView().setClipChildren(false);
		this.getListView().setClipToPadding(false);

        this.getListView().setOnItemLongClickListener(this);

		// Items must exist before the adapter is created, because the adapter reads group and
		// child counts from this fragment.
		this.rebuildItems();
        this.setListAdapter(this.rows = new GroupedAdapter(this));
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Request code 100 is the start-game alert from playGame. Its answer reruns the pending action
	 * with all dialogs off.
	 */
	@Override
	public void onMessageDialogNegativeClicked(int requestCode, Object cookie) {
		switch (requestCode) {
		case 100:
			this.handler.post(this.reloadRunnable);
			break;
		default:
		}
	}

	@Override
	public void onMessageDialogPositiveClicked(int requestCode, Object cookie) {
	}

}
