/*
 * Builds a game's settings from two sources and keeps them in one GameData object. loadGameData
 * starts from the saved XML state, or from defaults if there is none, and fills in values that
 * come from the file name. It then calls loadConfig, which opens Config.plist from the app assets
 * or, failing that, from the purchased games directory. applyConfigEntries copies each known plist
 * key onto the same object and hands control, gesture and gamepad sections to helpers that fill
 * controlMappings. For a zip archive with no chosen entry, the first game file is picked and the
 * result is written back through saveGameData.
 */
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

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class GameDataArchive {

	/**
	 * If neither location has the file, returns with source and promptForMode untouched. A parse
	 * failure is only logged: fields already applied before the bad entry stay set, and
	 * promptForMode stays as it was. The stream is closed in finally, and close errors are
	 * ignored.
	 */
	public static void loadConfig(GameData game) {
		InputStream stream = null;
		try {
			String src = String.format("%s/%s/Config.plist", App.getInstance().getPackFolderName(), game.getFileNameKey());
			// See if there's a config file in the bundle
			try {
				// AssetManager.open throws IOException for a missing asset, so the purchased
				// directory is tried only when the bundle has no config.
				stream = App.getInstance().getAssetManager().open(src);
				game.setSource(DataSource.BUNDLED);
			} catch (IOException e2) {
				// See if there's a config file in the purchased games directory
				src = String.format("%s/%s/Config.plist", App.getInstance().getPurchasedGamesDir(), game.getFileNameKey());
				try {
					stream = new BufferedInputStream(new FileInputStream(src));
					game.setSource(DataSource.PURCHASED);
				} catch (IOException e) {
					// finally still runs, but stream is null here, so nothing is closed.
					return;
				}
			}
			try {
				// A plist whose root is not a dictionary throws ClassCastException, which is
				// caught below like any other malformed file.
				final NSDictionary plist = (NSDictionary) PropertyListParser.parse(stream);
				applyConfigEntries(game, plist);

				// if the game version had an accompanying plist file, there's
				// no need to prompt for mode
				game.promptForMode = false;
			} catch (Exception e) {
				Log.e("GameDataArchive", String.format("PList file for %s is malformed", game.getFileNameKey()), e);
			}
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Unknown keys are ignored, and values follow the iteration order of allKeys. Each value is
	 * cast to the type its field expects, so a wrong type throws and aborts the remaining keys in
	 * loadConfig. Key lists are padded with zeros or truncated to the field's existing length,
	 * e.g. "Q, A, ENTER" into a length-5 array gives {'Q','A',0x0d,0,0}.
	 */
	private static void applyConfigEntries(GameData game, NSDictionary plist) {
		for (String key : plist.allKeys()) {
			if (key.equals("gameTitle"))
				game.title = plist.objectForKey("gameTitle").toString();
			else if (key.equals("authors"))
				game.author = plist.objectForKey("authors").toString();
			else if (key.equals("originalPublisher"))
				game.publisher = plist.objectForKey("originalPublisher").toString();
			else if (key.equals("authorIsOwner"))
				game.authorIsOwner = ((NSNumber) plist.objectForKey("authorIsOwner")).boolValue();
			else if (key.equals("dateReleased"))
				game.dateReleased = ((NSNumber) plist.objectForKey("dateReleased")).intValue();
			else if (key.equals("infoseekId"))
				game.infoseekId = ((NSNumber) plist.objectForKey("infoseekId")).intValue();
			else if (key.equals("controls"))
				readControls((NSDictionary) plist.objectForKey("controls"), game);
			else if (key.equals("gestures"))
				readGestures((NSDictionary) plist.objectForKey("gestures"), game);
			else if (key.equals("gamepadControls"))
				readGamepadControls((NSDictionary) plist.objectForKey("gamepadControls"), game);
			else if (key.equals("landscapeArtwork"))
				game.landscapeArtwork = ((NSNumber) plist.objectForKey("landscapeArtwork")).boolValue();
			else if (key.equals("instructions"))
				game.instructionsFileName = plist.objectForKey("instructions").toString();
			else if (key.equals("addendum"))
				game.addendumFileName = plist.objectForKey("addendum").toString();
			else if (key.equals("history"))
				game.historyFileName = plist.objectForKey("history").toString();
			else if (key.equals("upgradePack"))
				game.upgradePack = plist.objectForKey("upgradePack").toString();
			else if (key.equals("model")) {
				int val = ((NSNumber) plist.objectForKey("model")).intValue();
				// The integer is an ordinal, so 0 picks the first SpectrumModel constant. An
				// out-of-range value throws ArrayIndexOutOfBoundsException, which loadConfig
				// reports as a malformed plist.
				game.model = SpectrumModel.values()[val];
			} else if (key.equals("joystickType")) {
				int val = ((NSNumber) plist.objectForKey("joystickType")).intValue();
				game.joystickType = JoystickType.values()[val];
			} else if (key.equals("keyJoyMappings"))
				game.keyJoyMappings = Arrays.copyOf(parseKeyList(plist.objectForKey("keyJoyMappings").toString()), game.keyJoyMappings.length);
			else if (key.equals("additionalButtons"))
				game.buttonMappings = Arrays.copyOf(parseKeyList(plist.objectForKey("additionalButtons").toString()), game.buttonMappings.length);
			else if (key.equals("startGameAlert"))
				game.startGameAlert = plist.objectForKey("startGameAlert").toString();
			else if (key.equals("firstTape"))
				game.firstTape = plist.objectForKey("firstTape").toString();
			else if (key.equals("allowNormalLoading"))
				game.allowNormalLoading = ((NSNumber) plist.objectForKey("allowNormalLoading")).boolValue();
			else if (key.equals("allowSpeedBoost"))
				game.allowSpeedBoost = ((NSNumber) plist.objectForKey("allowSpeedBoost")).boolValue();
			else if (key.equals("fastLoadingSpeed")) {
				int val = ((NSNumber) plist.objectForKey("fastLoadingSpeed")).intValue();
				game.fastLoadingSpeed = TapeLoadingMode.values()[val];
			} else if (key.equals("stopAtEndOfTape"))
				game.stopAtEndOfTape = ((NSNumber) plist.objectForKey("stopAtEndOfTape")).boolValue();
			else if (key.equals("mirrorYAxis"))
				game.mirrorYAxis = ((NSNumber) plist.objectForKey("mirrorYAxis")).boolValue();
			else if (key.equals("rowWhenKeyboardVisible"))
				game.rowWhenKeyboardVisible = ((NSNumber) plist.objectForKey("rowWhenKeyboardVisible")).intValue();
			else if (key.equals("transparentKeyboard"))
				game.transparentKeyboard = ((NSNumber) plist.objectForKey("transparentKeyboard")).boolValue();
			else if (key.equals("rotateThumbPad")) {
				int val = ((NSNumber) plist.objectForKey("rotateThumbPad")).intValue();
				game.thumbPadRotation = ScreenRotation.values()[val];
			} else if (key.equals("axesLock")) {
				int val = ((NSNumber) plist.objectForKey("axesLock")).intValue();
				game.axesLock = AxesLock.values()[val];
			} else if (key.equals("analogueThumbPad"))
				game.analogueThumbpad = ((NSNumber) plist.objectForKey("analogueThumbPad")).boolValue();
			else if (key.equals("useSystemKeyboard"))
				game.useSystemKeyboard = ((NSNumber) plist.objectForKey("useSystemKeyboard")).boolValue();
			else if (key.equals("stickyShiftKeys")) {
				// Ignored unless isUseKeyboardRows() is true when this key is reached.
				if (game.isUseKeyboardRows())
					game.stickyShiftKeys = ((NSNumber) plist.objectForKey("stickyShiftKeys")).boolValue();
			} else if (key.equals("keyboardTemplate"))
				game.keyboardTemplate = ((NSNumber) plist.objectForKey("keyboardTemplate")).boolValue();
			else if (key.equals("keyboardOpacity"))
				game.keyboardOpacity = ((NSNumber) plist.objectForKey("keyboardOpacity")).floatValue();
			else if (key.equals("motionSensorMode")) {
				int i = ((NSNumber) plist.objectForKey(key)).intValue();
				game.motionSensorMode = AnalogueInputMode.values()[i];
			} else if (key.equals("patches")) {
				// The parsed list replaces any previous patches rather than adding to them.
				ArrayList<Cheat> patches = new ArrayList();
				for (NSObject _node : ((NSArray) plist.objectForKey("patches")).getArray()) {
					NSDictionary node = (NSDictionary) _node;
					// A patch without a name gets a fixed default file name. applyAt is narrowed
					// to short, so values above 32767 wrap to negative.
					String fileName = node.containsKey("name") ? node.get("name").toString() : "Patch.plist";
					patches.add(new Cheat(fileName, node.get("checksum").toString(), (short) ((NSNumber) node.get("applyAt")).intValue()));
				}
				game.patches = patches;
			} else if (key.equals("levelLoader")) {
				final NSDictionary dict = (NSDictionary) plist.objectForKey("levelLoader");
				ArrayList<Integer> blocks = new ArrayList();

				// Narrowed to short like applyAt, so a trap address of 40000 is stored as -25536.
				game.levelLoaderTrapAddr = (short) ((NSNumber) dict.objectForKey("trapAddr")).intValue();

				for (NSObject _node : ((NSArray) dict.objectForKey("blocks")).getArray()) {
					NSNumber node = (NSNumber) _node;
					blocks.add(node.intValue());

				}

				// Unboxed into a primitive array, keeping the block order given in the plist.
				int[] ints = new int[blocks.size()];
				for (int i = 0; i < ints.length; i++)
					ints[i] = blocks.get(i);

				game.levelLoaderBlocks = ints;

			} else if (key.equals("vmControlPort"))
				game.vmControlPort = ((NSNumber) plist.objectForKey("vmControlPort")).boolValue();
			else if (key.equals("nativeTouches"))
				game.nativeTouches = ((NSNumber) plist.objectForKey("nativeTouches")).boolValue();
			else if (key.equals("theQuill"))
				game.theQuillGame = ((NSNumber) plist.objectForKey("theQuill")).boolValue();
			else if (key.equals("media")) {
				// Each entry must have both label and fileName, and the new list replaces any
				// earlier one.
				final NSArray mediaList = (NSArray) plist.objectForKey("media");
				List<MediaEntry> media = new ArrayList<>();
				for (NSObject _node : mediaList.getArray()) {
					final NSDictionary mediaNode = (NSDictionary) _node;
					final String label = mediaNode.objectForKey("label").toString();
					final String fileName = mediaNode.objectForKey("fileName").toString();
					media.add(new MediaEntry(label, fileName));
				}
				game.mediaEntries = media;
			}
		}
	}

	/**
	 * Returns null only for a zip archive that holds no game files. fileName must contain a '.',
	 * and the default title is the part before the last one, e.g. "Game.tzx" gives "Game". Title
	 * and allowNormalLoading get their defaults before loadConfig runs, so gameTitle or
	 * allowNormalLoading in the plist override them.
	 */
	public static GameData loadGameData(String fileName) {
		GameData gameData = new GameData();
		gameData.fileName = fileName;
		String gameDataFile = String.format(Locale.US, "%s/%s", App.getInstance().getGameDataDir(), fileName);
		File dataDir = new File(gameDataFile, "game_data.xml");
		if (dataDir.exists()) {
			final Serializer serializer = new Persister();
			try {
				// If the read fails, the fresh default object is kept.
				gameData = serializer.read(GameData.class, dataDir);
				// read() builds a new object, so the file name is set again to match the one that
				// was looked up.
				gameData.fileName = fileName;
			} catch (Exception e) {
				Log.e("GameDataArchive", String.format("Failed to read saved game data for %s", fileName), e);
			}
		}
		gameData.allowNormalLoading = gameData.isTapeFile();
		gameData.title = fileName.substring(0, fileName.lastIndexOf('.'));
		loadConfig(gameData);
		// Makes sure the game's data directory exists so saveGameData can write into it later. The
		// mkdirs result is not checked.
		dataDir = new File(gameData.getGameDataPath());
		if (!dataDir.exists())
			dataDir.mkdirs();
		if (gameData.isZipFile()) {
			// Runs only when no entry was chosen yet. After the first entry is picked,
			// allowNormalLoading is recomputed, overriding any plist value, and the choice is
			// saved so later loads skip this step.
			if (gameData.getZipEntryName() == null) {
				List<String> entries = gameData.listGameFiles();
				if (entries.size() != 0) {
					gameData.setZipEntryName(entries.get(0));
					gameData.allowNormalLoading = gameData.isTapeFile();
					saveGameData(gameData);
				} else
					return null;
			}
		}
		return gameData;
	}

	/**
	 * Returns null when the title key is absent; the subtitle is optional. For example,
	 * {"redButton": "Fire"} gives a label with title "Fire" and a null subtitle.
	 */
	private static ButtonLabel readButtonLabel(NSDictionary dict, final String titleKey, final String subtitleKey) {
		if (!dict.containsKey(titleKey))
			return null;
		String subtitle = null;
		if (dict.containsKey(subtitleKey))
			subtitle = dict.objectForKey(subtitleKey).toString();

		return new ButtonLabel(dict.objectForKey(titleKey).toString(), subtitle);
	}

	/**
	 * Only keys that are present add or replace mappings; buttons absent from the dictionary keep
	 * whatever mapping they already had.
	 */
	private static void readControls(NSDictionary dict, GameData game) {
		if (dict.containsKey("joystickTypeOverride"))
			game.joystickTypeOverride = dict.objectForKey("joystickTypeOverride").toString();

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
	 * Splits on commas and trims each token. StringTokenizer skips empty tokens, so "A,,B" yields
	 * two keys. The five names are matched ignoring case; any other token contributes its first
	 * byte in the platform charset. For example, "Q, caps shift, ENTER" gives {0x51, 0xa0, 0x0d}.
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

	private static void readGamepadControls(NSDictionary controls, GameData game) {
		// Ordered like the ControllerButton entries starting at LEFT_STICK
		String keys[] = new String[]{"leftStick", "A", "B", "X", "Y", "rightStickUp", "rightStickDown", "rightStickLeft", "rightStickRight", "L1", "R1", "L2", "R2",};

		// Key i maps to the ControllerButton constant at LEFT_STICK's ordinal plus i, so "B" (i =
		// 2) lands two places after LEFT_STICK. Missing keys are skipped. A present button without
		// "title" stores a null label.
		for (int i = 0; i < keys.length; i++) {
			NSDictionary button = (NSDictionary) controls.objectForKey(keys[i]);
			if (button == null)
				continue;

			ButtonLabel label = readButtonLabel(button, "title", "subTitle");
			game.controlMappings.put(ControllerButton.values()[ControllerButton.LEFT_STICK.ordinal() + i], label);
		}
	}

	/**
	 * Gesture i sets both the label at PAN_UP's ordinal plus i and gestureMappings[i]. Only the
	 * first key of the "<name>Keys" list is used, e.g. "swipeUpKeys": "ENTER" sets
	 * gestureMappings[4] to 0x0d.
	 */
	private static void readGestures(NSDictionary gestures, GameData game) {
		String keys[] = new String[]{"panUp", "panDown", "panLeft", "panRight", "swipeUp", "swipeDown", "swipeLeft", "swipeRight", "twoFingerTap", "threeFingerTap"};
		for (int i = 0; i < keys.length; i++) {
			String keysKey = String.format("%sKeys", keys[i]);
			String subtitleKey = String.format("%sSubtitle", keys[i]);
			ButtonLabel label = readButtonLabel(gestures, keys[i], subtitleKey);
			if (label != null)
				game.controlMappings.put(ControllerButton.values()[ControllerButton.PAN_UP.ordinal() + i], label);
			if (gestures.containsKey(keysKey)) {
				byte[] keycodes = parseKeyList(gestures.objectForKey(keysKey).toString());
				// An empty list, such as one made only of commas, leaves the gesture's key mapping
				// unchanged.
				if (keycodes.length <= 0)
					continue;
				game.gestureMappings[i] = keycodes[0];
			}
		}
	}

	/**
	 * Writes game_data.xml into getGameDataPath, whose directory loadGameData creates. Any failure
	 * is logged and swallowed, so callers get no signal.
	 */
	public static void saveGameData(GameData gameData) {
		try {
			final Serializer serializer = new Persister();
			File dataDir = new File(gameData.getGameDataPath(), "game_data.xml");
			serializer.write(gameData, dataDir);
		} catch (Exception e) {
			Log.e("GameDataArchive", String.format("Error saving game data for %s.", gameData), e);
		}
	}

}
