package app.model;

import android.util.Log;

import com.telmero.telmero.system.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.simpleframework.xml.core.q2_2;

public class GameDataArchive {

	/**
	 * Looks for Config.plist first in the bundled assets, then in the purchased games directory.
	 * If neither opens, it returns without changes. The game's source is set to wherever the file
	 * was found.
	 */
	public static void loadConfig(GameData game) {
		InputStream is2 = null;
		try {
			String src = String.format("%s/%s/Config.plist", App.getInstance2().getPackFolderName(), game.getFileNameKey());
			// See if there's a config file in the bundle
			try {
				is2 = App.getInstance2().getAssetManager().open(src);
				game.setSource(DataSource.BUNDLED);
			} catch (IOException e2) {
				// See if there's a config file in the purchased games directory
				src = String.format("%s/%s/Config.plist", App.getInstance2().getPurchasedGamesDir(), game.getFileNameKey());
				try {
					is2 = new BufferedInputStream(new FileInputStream(src));
					game.setSource(DataSource.PURCHASED);
				} catch (IOException e) {
					return;
				}
			}
			try {
				// A malformed plist is logged, not thrown. promptForMode then stays unchanged, but
				// any entries applied before the failure remain.
				final r.g_2 plist = (r.g_2) r.l_2.a(is2);
				applyConfigEntries(game, plist);

				// if the game version had an accompanying plist file, there's
				// no need to prompt for mode
				game.promptForMode = false;
			} catch (Exception e) {
				Log.e("GameDataArchive", String.format("PList file for %s is malformed", game.getFileNameKey()), e);
			}
		} finally {
			// The stream is closed whether or not parsing succeeded, and errors on close are
			// ignored.
			if (is2 != null)
				try {
					is2.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Copies each recognised key into the game and ignores unknown keys. A type mismatch in a cast
	 * throws up to loadConfig. Key lists are fitted to the existing array length by copyOf. For
	 * example, three keys in an eight-slot array leave five zero slots.
	 */
	private static void applyConfigEntries(GameData game, r.g_2 plist) {
		for (String key : plist.m()) {
			if (key.equals("gameTitle"))
				game.title = plist.p("gameTitle").toString();
			else if (key.equals("authors"))
				game.authors = plist.p("authors").toString();
			else if (key.equals("originalPublisher"))
				game.originalPublisher = plist.p("originalPublisher").toString();
			else if (key.equals("publisherUrl"))
				game.publisherUrl = plist.p("publisherUrl").toString();
			else if (key.equals("currentOwner"))
				game.currentOwner = plist.p("currentOwner").toString();
			else if (key.equals("authorIsOwner"))
				game.hasSound = ((r.h_2) plist.p("authorIsOwner")).m();
			else if (key.equals("dateReleased"))
				game.romPage = ((r.h_2) plist.p("dateReleased")).p();
			else if (key.equals("infoseekId"))
				game.infoseekId = ((r.h_2) plist.p("infoseekId")).p();
			else if (key.equals("controls"))
				readControls((r.g_2) plist.p("controls"), game);
			else if (key.equals("gestures"))
				readGestures((r.g_2) plist.p("gestures"), game);
			else if (key.equals("gamepadControls"))
				readGamepadControls((r.g_2) plist.p("gamepadControls"), game);
			else if (key.equals("landscapeArtwork"))
				game.hasVideo = ((r.h_2) plist.p("landscapeArtwork")).m();
			else if (key.equals("instructions"))
				game.instructions = plist.p("instructions").toString();
			else if (key.equals("addendum"))
				game.addendum = plist.p("addendum").toString();
			else if (key.equals("history"))
				game.history = plist.p("history").toString();
			else if (key.equals("upgradePack"))
				game.upgradePack = plist.p("upgradePack").toString();
			else if (key.equals("gamePack"))
				game.gamePack = plist.p("gamePack").toString();
			else if (key.equals("model")) {
				int val = ((r.h_2) plist.p("model")).p();
				// The enum is chosen by ordinal, so an out-of-range number throws and skips the
				// remaining entries.
				game.model = SpectrumModel.values()[val];
			} else if (key.equals("joystickType")) {
				int val = ((r.h_2) plist.p("joystickType")).p();
				game.joystickType = JoystickType.values()[val];
			} else if (key.equals("keyJoyMappings"))
				game.keyJoyMappings = Arrays.copyOf(parseKeyList(plist.p("keyJoyMappings").toString()), game.keyJoyMappings.length);
			else if (key.equals("additionalButtons"))
				game.buttonMappings = Arrays.copyOf(parseKeyList(plist.p("additionalButtons").toString()), game.buttonMappings.length);
			else if (key.equals("startGameAlert"))
				game.startGameAlert = plist.p("startGameAlert").toString();
			else if (key.equals("upgradeMessage"))
				game.upgradeMessage = plist.p("upgradeMessage").toString();
			else if (key.equals("firstTape"))
				game.firstTape = plist.p("firstTape").toString();
			else if (key.equals("allowNormalLoading"))
				game.hasArtwork = ((r.h_2) plist.p("allowNormalLoading")).m();
			else if (key.equals("allowSpeedBoost"))
				game.hasIcon = ((r.h_2) plist.p("allowSpeedBoost")).m();
			else if (key.equals("fastLoadingSpeed")) {
				int val = ((r.h_2) plist.p("fastLoadingSpeed")).p();
				game.fastLoadingSpeed = TapeLoadingMode.values()[val];
			} else if (key.equals("stopAtEndOfTape"))
				game.hasPauseOption = ((r.h_2) plist.p("stopAtEndOfTape")).m();
			else if (key.equals("mirrorYAxis"))
				game.mirrorYAxis = ((r.h_2) plist.p("mirrorYAxis")).m();
			else if (key.equals("rowWhenKeyboardVisible"))
				game.rowWhenKeyboardVisible = ((r.h_2) plist.p("rowWhenKeyboardVisible")).p();
			else if (key.equals("transparentKeyboard"))
				game.transparentKeyboard = ((r.h_2) plist.p("transparentKeyboard")).m();
			else if (key.equals("rotateThumbPad")) {
				int val = ((r.h_2) plist.p("rotateThumbPad")).p();
				game.thumbPadRotation = ScreenRotation.values()[val];
			} else if (key.equals("axesLock")) {
				int val = ((r.h_2) plist.p("axesLock")).p();
				game.axesLock = AxesLock2.values()[val];
			} else if (key.equals("analogueThumbPad"))
				game.analogueThumbpad = ((r.h_2) plist.p("analogueThumbPad")).m();
			else if (key.equals("useSystemKeyboard"))
				game.useSystemKeyboard = ((r.h_2) plist.p("useSystemKeyboard")).m();
			else if (key.equals("stickyShiftKeys")) {
				// Ignored unless useKeyboardRowsFlag() is true when this key is reached.
				if (game.useKeyboardRowsFlag())
					game.stickyShiftKeys = ((r.h_2) plist.p("stickyShiftKeys")).m();
			} else if (key.equals("keyboardTemplate"))
				game.hasSnapshotOption = ((r.h_2) plist.p("keyboardTemplate")).m();
			else if (key.equals("keyboardOpacity"))
				game.keyboardScale = ((r.h_2) plist.p("keyboardOpacity")).o();
			else if (key.equals("motionSensorMode")) {
				int i = ((r.h_2) plist.p(key)).p();
				game.motionSensorMode = AnalogueInputMode.values()[i];
			} else if (key.equals("patches")) {
				ArrayList<Cheat> toMap = new ArrayList();
				for (r.i_2 _node : ((r.d_2) plist.p("patches")).m()) {
					r.g_2 node = (r.g_2) _node;
					// A patch without a name gets a fixed default description. applyAt is narrowed
					// to short, so values above 32767 wrap to negative.
					String desc = node.n("name") ? node.get("name").toString() : "Patch.plist";
					toMap.add(new Cheat(desc, node.get("checksum").toString(), (short) ((r.h_2) node.get("applyAt")).p()));
				}
				game.extraFiles = toMap;
			} else if (key.equals("levelLoader")) {
				final r.g_2 dict = (r.g_2) plist.p("levelLoader");
				ArrayList<Integer> toMap2 = new ArrayList();

				// Narrowed to short, so addresses from 32768 up become negative. For example,
				// 40000 is stored as -25536.
				game.padding = (short) ((r.h_2) dict.p("trapAddr")).p();

				for (r.i_2 _node : ((r.d_2) dict.p("blocks")).m()) {
					r.h_2 node = (r.h_2) _node;
					toMap2.add(node.p());

				}

				// Unboxed into a plain int array in block order.
				int[] ints = new int[toMap2.size()];
				for (int i = 0; i < ints.length; i++)
					ints[i] = toMap2.get(i);

				game.colorPalette = ints;

			} else if (key.equals("vmControlPort"))
				game.hasTape = ((r.h_2) plist.p("vmControlPort")).m();
			else if (key.equals("nativeTouches"))
				game.hasMotion = ((r.h_2) plist.p("nativeTouches")).m();
			else if (key.equals("theQuill"))
				game.isLocked = ((r.h_2) plist.p("theQuill")).m();
			else if (key.equals("media")) {
				final r.d_2 dict = (r.d_2) plist.p("media");
				List<MediaEntry> toMap = new ArrayList<>();
				for (r.i_2 _node : dict.m()) {
					final r.g_2 mediaNode = (r.g_2) _node;
					final String label = mediaNode.p("label").toString();
					final String fileName = mediaNode.p("fileName").toString();
					toMap.add(new MediaEntry(label, fileName));
				}
				game.fileEntries = toMap;
			}
		}
	}

	/**
	 * Starts from the saved XML if it is present, then overlays the config. Returns null for a zip
	 * that has no game files.
	 */
	public static GameData loadGameData(String fileName) {
		GameData gameData = new GameData();
		gameData.fileName = fileName;
		String gameDataFile = String.format(Locale.US, "%s/%s", App.getInstance2().getGameDataDir(), fileName);
		File dataDir = new File(gameDataFile, "game_data.xml");
		if (dataDir.exists()) {
			final s2.p_2 serializer = new q2_2();
			try {
				// If the read fails, the fresh default object is kept and isNew is left unchanged.
				gameData = serializer.c(GameData.class, dataDir);
				gameData.fileName = fileName;
				gameData.isNew = false;
			} catch (Exception e) {
				Log.e("GameDataArchive", String.format("Failed to read saved game data for %s", fileName), e);
			}
		}
		gameData.hasArtwork = gameData.isTapeFile();
		// The title always comes from the file name minus its extension, even when saved data was
		// read, and the config may then replace it. A name without a dot throws.
		gameData.title = fileName.substring(0, fileName.lastIndexOf('.'));
		loadConfig(gameData);
		// The game directory must exist before saveGameData writes game_data.xml into it.
		dataDir = new File(gameData.getGameDirPath());
		if (!dataDir.exists())
			dataDir.mkdirs();
		if (gameData.isZipFile()) {
			// The first listed entry is chosen once and then persisted, so later loads read it
			// from the saved XML.
			if (gameData.getZipEntryName() == null) {
				List<String> entries = gameData.listGameFiles();
				if (entries.size() != 0) {
					gameData.setZipEntryName(entries.get(0));
					// Recomputed because it depends on the zip entry that was just chosen.
					gameData.hasArtwork = gameData.isTapeFile();
					saveGameData(gameData);
				} else
					return null;
			}
		}
		return gameData;
	}

	/**
	 * Returns null when the title key is absent. The subtitle is optional.
	 */
	private static ButtonLabel readButtonLabel(r.g_2 dict, final String titleKey, final String subtitleKey) {
		if (!dict.n(titleKey))
			return null;
		String subtitle = null;
		if (dict.n(subtitleKey))
			subtitle = dict.p(subtitleKey).toString();

		return new ButtonLabel(dict.p(titleKey).toString(), subtitle);
	}

	private static void readControls(r.g_2 dict, GameData game) {
		if (dict.n("joystickTypeOverride"))
			game.gameSlotLabel = dict.p("joystickTypeOverride").toString();

		ButtonLabel label = readButtonLabel(dict, "thumbPad", "thumbPadSubtitle");
		if (label != null)
			game.controlMappings.put(ControllerButton.THUMBPAD, label);

		label = readButtonLabel(dict, "redButton", "redButtonSubtitle");
		if (label != null)
			game.controlMappings.put(ControllerButton.RED_BUTTON, label);

		label = readButtonLabel(dict, "greenButton", "greenButtonSubtitle");
		if (label != null)
			game.controlMappings.put(ControllerButton.GREEN_BUTTON, label);

		label = readButtonLabel(dict, "blueButton", "blueButtonSubtitle");
		if (label != null)
			game.controlMappings.put(ControllerButton.BLUE_BUTTON, label);

		label = readButtonLabel(dict, "yellowButton", "yellowButtonSubtitle");
		if (label != null)
			game.controlMappings.put(ControllerButton.YELLOW_BUTTON, label);
	}

	/**
	 * Splits a comma list into key bytes. Named keys map to fixed codes, and any other token uses
	 * its first byte. For example, "Q, A, ENTER" gives 'Q', 'A', 0x0d. A blank token throws.
	 */
	private static byte[] parseKeyList(String keys) {
		ArrayList<Byte> parts = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(keys, ",");
		while (tokenizer.hasMoreTokens()) {
			final String part = tokenizer.nextToken().trim();
			if (part.equalsIgnoreCase("SYMBOL SHIFT"))
				parts.add((byte) 0xa1);
			else if (part.equalsIgnoreCase("CAPS SHIFT"))
				parts.add((byte) 0xa0);
			else if (part.equalsIgnoreCase("BREAK SPACE"))
				parts.add((byte) 0x20);
			else if (part.equalsIgnoreCase("ENTER"))
				parts.add((byte) 0x0d);
			else if (part.equalsIgnoreCase("NONE"))
				parts.add((byte) 0x00);
			else
				parts.add(part.getBytes()[0]);
		}
		byte[] bytes = new byte[parts.size()];
		for (int i = 0; i < parts.size(); i++)
			bytes[i] = parts.get(i);
		return bytes;
	}

	private static void readGamepadControls(r.g_2 controls, GameData game) {
		// Ordered like the ControllerButton entries starting at LEFT_STICK
		String keys[] = new String[]{"leftStick", "A", "B", "X", "Y", "rightStickUp", "rightStickDown", "rightStickLeft", "rightStickRight", "L1", "R1", "L2", "R2",};

		// Key i maps to the button i places after LEFT_STICK, so this array and the enum order
		// must stay aligned. A missing button is skipped, and a button without a title stores a
		// null label.
		for (int i = 0; i < keys.length; i++) {
			r.g_2 button = (r.g_2) controls.p(keys[i]);
			if (button == null)
				continue;

			ButtonLabel label = readButtonLabel(button, "title", "subTitle");
			game.controlMappings.put(ControllerButton.values()[ControllerButton.LEFT_STICK.ordinal() + i], label);
		}
	}

	private static void readGestures(r.g_2 gestures, GameData game) {
		String keys[] = new String[]{"panUp", "panDown", "panLeft", "panRight", "swipeUp", "swipeDown", "swipeLeft", "swipeRight", "twoFingerTap", "threeFingerTap"};
		// Gesture i maps to PAN_UP plus i and to gestureMappings[i]. Only the first key of each
		// list is kept, and an empty list leaves the slot unchanged.
		for (int i = 0; i < keys.length; i++) {
			String kb_key = String.format("%sKeys", keys[i]);
			String subtitle_key = String.format("%sSubtitle", keys[i]);
			ButtonLabel label = readButtonLabel(gestures, keys[i], subtitle_key);
			if (label != null)
				game.controlMappings.put(ControllerButton.values()[ControllerButton.PAN_UP.ordinal() + i], label);
			if (gestures.n(kb_key)) {
				byte[] keycodes = parseKeyList(gestures.p(kb_key).toString());
				if (keycodes.length <= 0)
					continue;
				game.gestureMappings[i] = keycodes[0];
			}
		}
	}

	public static void saveGameData(GameData gameData) {
		try {
			// Failures are logged and swallowed, so callers cannot tell whether the file was
			// written.
			final q2_2 serializer = new q2_2();
			File dataDir = new File(gameData.getGameDirPath(), "game_data.xml");
			serializer.b(gameData, dataDir);
		} catch (Exception e) {
			Log.e("GameDataArchive", String.format("Error saving game data for %s.", gameData), e);
		}
	}

}
