/*
 * Describes one game entry, holding its catalogue details, input mappings and per-game settings,
 * and works out where its files are depending on whether the game is bundled in the app's assets,
 * purchased into a download folder, or uploaded by the user. The source field decides most file
 * lookups: openAsset, getBaseUrl, getFilePath, openArtwork and openIcon all branch on it. An
 * uploaded game is either a plain file or a zip whose chosen entry is named by zipEntryName, and
 * the type tests check that entry instead of the zip itself. When the emulator needs a real path,
 * getFilePath copies files into the app cache dir from assets, a zip or a non-local storage
 * location. Controller mappings are stored as key offsets in byte arrays indexed by
 * ControllerButton ordinals, and fileName alone defines identity for equals and hashCode.
 */
package app.model;

import android.text.TextUtils;
import android.util.Log;

import app.events.AppContextHolder;
import app.files.FileCopier;
import app.files.FolderUtils;
import app.files.StorageLocation;

import com.telmero.telmero.R;
import com.telmero.telmero.system.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;

public class GameData
{
    private static final String TAG = "GameData";

    protected float keyboardOpacity = 0.25f;

    public float getKeyboardOpacity()
    {
        return keyboardOpacity;
    }

    // Buttons that cannot be remapped
    private static final Set<ControllerButton> unmappableButtons = new HashSet<>(Arrays.asList(
        ControllerButton.THUMBPAD, 
        ControllerButton.RED_BUTTON,
        ControllerButton.A, 
        ControllerButton.LEFT_STICK));
    
    protected String startGameAlert;
    protected String zipFileName;
    protected String historyFileName;
    protected String instructionsFileName;
    protected String addendumFileName;
    protected String gameSlotLabel;
    protected String fileNameIndex;
    protected String upgradePack;
    
    protected int dateReleased;
    protected int infoseekId;
    private final int KEY_COUNT = 4;
    /**
     * Sizes buttonMappings, so any index the mapping methods compute from B or GREEN_BUTTON must
     * stay below 3.
     */
    public final int BUTTON_COUNT = 3;


    /**
     * Decides how every file lookup works; the default UPLOADED means a user file in the user
     * games folder, and setSource changes it.
     */
    protected DataSource source = DataSource.UPLOADED;

    protected String displayTitle;
    protected String title;
    protected String publisher;
    protected String author;
    protected String joystickTypeOverride;
    protected String year;

    /**
     * Names the user file or zip in the games folder, the game's folder under the pack or
     * purchased dir, and the game data subfolder; it is also the only input to equals and
     * hashCode. Most methods dereference it, so it must be set before use.
     */
    protected String fileName;

    @Element(name = "joystickType")
    protected JoystickType joystickType = JoystickType.SINCLAIR1;

    protected boolean allowNormalLoading = true;
    protected boolean allowSpeedBoost = true;
    protected boolean authorIsOwner = true;
    protected boolean landscapeArtwork;
    protected boolean vmControlPort;
    protected boolean nativeTouches;
    short levelLoaderTrapAddr;
    protected boolean stopAtEndOfTape;
    protected boolean keyboardTemplate = false;

    @Element(name = "analogueThumbpad")
    protected boolean analogueThumbpad;
    @Element(name = "shownStartGameAlert")
    protected boolean shownStartGameAlert;
    @Element(name = "mirrorYAxis")
    protected boolean mirrorYAxis;
    @Element(name = "useSystemKeyboard")
    protected boolean useSystemKeyboard;
    @Element(name = "transparentKeyboard")
    protected boolean transparentKeyboard;
    @Element(name = "stickyShiftKeys")
    protected boolean stickyShiftKeys;
    @Element(name = "speedBoost")
    protected boolean speedBoost;
    @Element(name = "useMotionSensor")
    protected boolean useMotionSensor;

    @Element(name = "model")
    protected SpectrumModel model = SpectrumModel.ZX_48K;

    /**
     * Optional in the XML; for a zip upload it names the entry that getFilePath extracts and that
     * the type tests examine.
     */
    @Element(name = "zipFileEntry", required = false)
    protected String zipEntryName;

    /**
     * required = false lets settings files without this element still load, keeping the false
     * default.
     */
    @Element(name = "usr0", required = false)
    protected boolean usr0 = false;

    @Element(name = "promptForMode")
    protected boolean promptForMode = true;

    /**
     * Five entries; getKeyJoyMappings returns this array itself, so callers change mappings by
     * writing into it.
     */
    @ElementArray(name = "keyJoyMappings")
    protected byte[] keyJoyMappings = new byte[5];

    public byte[] getKeyJoyMappings()
    {
        return keyJoyMappings;
    }

    /**
     * One key offset per mappable face button, written and read through setButtonMapping and
     * getButtonMapping.
     */
    @ElementArray(name = "buttonMappings")
    protected byte[] buttonMappings = new byte[BUTTON_COUNT];

    /**
     * One slot per TouchGesture value; the mapping methods also store pan and right-stick buttons
     * here, indexed by their distance from PAN_UP or RIGHT_STICK_UP.
     */
    @ElementArray(name = "gestureMappings")
    protected byte[] gestureMappings = new byte[TouchGesture.values().length];

    protected boolean useKeyboardRows = true;

    @Element(name = "rowWhenKeyboardVisible")
    protected int rowWhenKeyboardVisible = 16;

    @Element(name = "thumbPadRotation")
    protected ScreenRotation thumbPadRotation = ScreenRotation.NO_ROTATION;

    @Element(name = "axesLock")
    protected AxesLock axesLock = AxesLock.NONE;

    /**
     * Empty by default; getLevelLoaderBlocks hands out this array itself.
     */
    int[] levelLoaderBlocks = new int[0];

    @Element(name = "motionSensorMode")
    protected AnalogueInputMode motionSensorMode = AnalogueInputMode.NONE;

    protected boolean theQuillGame = false;

    /**
     * One save date per slot index 0 to 3; getGameSlotPath names slot 0 as gameslot_1.szx.
     */
    @ElementArray(name = "gameSlotSaveDates")
    protected Date[] gameSlotSaveDates = new Date[4];

    @Element(name = "fastLoadingSpeed")
    protected TapeLoadingMode fastLoadingSpeed = TapeLoadingMode.FLASH_LOADING;

    /**
     * Used by getFilePath as the entry file when mediaEntries is empty; null or empty falls
     * through to fileName.
     */
    protected String firstTape;

    /**
     * Labels keyed by control; getMappingsFor builds new maps from it and never modifies it.
     */
    Map<ControllerButton, ButtonLabel> controlMappings = new HashMap<>();

    /**
     * Ordered media list that getFilePath indexes by row.
     */
    List<MediaEntry> mediaEntries = new ArrayList<>();
    
    /**
     * Cheat files that getFilePath copies into the cache dir alongside a bundled game's entry
     * file.
     */
    ArrayList<Cheat> patches = new ArrayList<>();

    public GameData()
    {
    }


    /**
     * Opens a named file inside the game's own folder: an asset under pack folder/key for BUNDLED,
     * or a buffered file under purchased games dir/key for PURCHASED. Any other source, including
     * UPLOADED, gets an IOException. The caller owns the stream and must close it.
     */
    private InputStream openAsset(String fileName) throws IOException
    {
        switch (source)
        {
        case BUNDLED:
        {
            String assetPath = String.format("%s/%s/%s", App.getInstance().getPackFolderName(), getFileNameKey(), fileName);
            return App.getInstance().getAssetManager().open(assetPath);
        }
            case PURCHASED:
            {
                String gameFullPath = String.format("%s/%s/%s", App.getInstance().getPurchasedGamesDir(), getFileNameKey(),
                        fileName);
                final InputStream stream = new FileInputStream(gameFullPath);
                return new BufferedInputStream(stream);
            }
            default:
                throw new IOException("Don't know how to create InputStream for: " + source.toString());
        }
    }

    /**
     * Compares the ordinal against anchor ordinals in a fixed order, PAN_UP then RIGHT_STICK_UP
     * then B, and writes at ordinal minus the first anchor it is at or past; anything below all
     * three is indexed from GREEN_BUTTON. The first two anchors write gestureMappings and the rest
     * buttonMappings, so reordering the enum or these tests moves slots. For example a button two
     * past B writes buttonMappings[2]; an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setButtonMapping(ControllerButton buttonType, byte keyOffset)
    {
        int buttonOffset = buttonType.ordinal();
        int stickOffset = ControllerButton.PAN_UP.ordinal();
        int stick2Offset = ControllerButton.RIGHT_STICK_UP.ordinal();
        int buttonOffset1 = ControllerButton.B.ordinal();
        int gestureOffset = ControllerButton.GREEN_BUTTON.ordinal();
        
        // Checked before indexing so an unmappable button fails with a message instead of writing
        // some other button's slot.
        if (unmappableButtons.contains(buttonType))
            throw new IllegalArgumentException(buttonType.toString() + " cannot be mapped");
        
        if (buttonOffset >= stickOffset)
            getGestureMappings()[buttonOffset - stickOffset] = keyOffset;
        else if (buttonOffset >= stick2Offset)
            getGestureMappings()[buttonOffset - stick2Offset] = keyOffset;
        else if (buttonOffset >= buttonOffset1)
            getButtonMappings()[buttonOffset - buttonOffset1] = keyOffset;
        else
            getButtonMappings()[buttonOffset - gestureOffset] = keyOffset;
    }

    /**
     * Returns a filesystem path the emulator can open. For UPLOADED, row is ignored: a zip gives
     * its extracted entry, or null if extraction fails, and any other file resolves in the user
     * games folder. Other sources pick an entry file by row and either build a path in the
     * purchased dir or copy bundled assets to the cache dir.
     */
    public String getFilePath(int row)
    {
        if (source == DataSource.UPLOADED)
        {
            StorageLocation gamesDir = App.getInstance().getUserGamesFolder();
            if (isZipFile())
            {
                return this.extractZipEntry(this.zipEntryName);
            }
            else
            {
                StorageLocation gameLocation = FolderUtils.getChild(gamesDir, fileName);
                // A non-local location is copied to the cache so a plain path can be returned; if
                // the copy throws, the error is logged and the original location's path is
                // returned instead.
                if (!gameLocation.isLocalFile())
                {
                    try
                    {
                        File copy = FileCopier.copyToCacheDir(gameLocation);
                        return copy.getPath();
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "Failed to copy uploaded game file to cache dir: " + ex);
                    }
                }
                return gameLocation.getPath();
            }
        }

        // Entry file precedence is the media entry for row, then firstTape, then fileName. When
        // mediaEntries is non-empty, row must be a valid index into it.
        String entryFile = null;
        if (mediaEntries.size() > 0)
        {
            entryFile = mediaEntries.get(row).getFileName();
        }
        else if (!TextUtils.isEmpty(this.firstTape))
        {
            entryFile = this.firstTape;
        }
        else
        {
            entryFile = fileName;
        }

        // Reached only for sources other than UPLOADED and BUNDLED; the entry sits in the game's
        // purchased folder and nothing is copied. Example: fileName Foo with firstTape side1.tzx
        // and no media entries gives purchasedDir/Foo/side1.tzx.
        if (source != DataSource.BUNDLED)
        {
            String assetPath = String.format("%s/%s", App.getInstance().getPurchasedGamesDir(), fileName);
            return String.format(Locale.US, "%s/%s", assetPath, entryFile);
        }
        else
        {
            // Patch files are queued first and the entry file last, so after the loop gameFile
            // names the entry file.
            ArrayList<String> filesToExtract = new ArrayList<String>();
            for(Cheat cheatFile: patches)
                filesToExtract.add(cheatFile.getFileName());

            filesToExtract.add(entryFile);

            // Copy all files to the cache dir, skipping any that fail
            byte[] buffer = new byte[1024];
            // Declared outside the loop so its last value survives to the return; the list always
            // holds at least the entry file.
            File gameFile = null;
            File cacheDir = AppContextHolder.getAppContext().getCacheDir();
            for (String name : filesToExtract) {
                gameFile = new File(cacheDir, name);

                // A failed copy is logged and skipped, so the returned path can name a missing or
                // partly written file. Extra files and the game file are written into the cache dir
                // under their own names, replacing any earlier copies.
                try (InputStream gameFileStream = openAsset(name))
                {
                    // Closed in finally even when a read fails mid-copy; the input stream is
                    // closed by the try-with-resources.
                    OutputStream gameFileOs = new FileOutputStream(gameFile);
                    try
                    {
                        int count;
                        while ((count = gameFileStream.read(buffer)) > 0)
                        {
                            gameFileOs.write(buffer, 0, count);
                        }
                    }
                    finally
                    {
                        gameFileOs.close();
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Failed to copy game file to cache dir: " + ex);
                }
            }

            // Return the game file, which is the last one copied
            return gameFile.getPath();
        }
    }

    /**
     * Resolves fileName against the user games folder regardless of source; returns null when
     * fileName does not end in .zip.
     */
    public String getZipFilePath()
    {
        if (isZipFile())
        {
            return FolderUtils.getChild(App.getInstance().getUserGamesFolder(), fileName).getPath();
        }

        return null;
    }

    /**
     * Scans the uploaded zip and returns, in zip order, the full entry names, folders included,
     * whose extension is one of seven loadable types. The extension runs from the last dot of the
     * whole entry name and is lowercased, so Games/JETPAC.TAP matches .tap, while a name with no
     * dot is skipped. A read or parse error is logged and the entries found before it are
     * returned.
     */
    public List<String> listGameFiles()
    {
        if (!isZipFile())
            throw new IllegalStateException("Game isn't a zip file: " + fileName);
        
        String[] fileExtensions = new String[] { ".tap", ".tzx", ".szx", ".z80", ".sna", ".dsk", ".rzx", };
        List<String> allowedFiles = new ArrayList<String>();

        StorageLocation file = FolderUtils.fromString(this.getZipFilePath());

        try(InputStream input = file.openInputStream(); ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input)))
        {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                if (entry.isDirectory())
                    continue;

                int i = entry.getName().lastIndexOf(".");
                if (i == -1)
                    continue;

                String extension = entry.getName().substring(i).toLowerCase(Locale.US);

                for (int ix = 0; ix < fileExtensions.length; ++ix)
                    if (fileExtensions[ix].equals(extension))
                    {
                        allowedFiles.add(entry.getName());
                        break;
                    }
            }
        }
        catch (IOException | RuntimeException e)
        {
            Log.w(TAG, String.format("Failed to parse zip file, %s", file.getPath()));
            e.printStackTrace();
        }

        return allowedFiles;
    }

    // Extracts the named entry of the zip file to the cache dir and returns its path, or null
    protected String extractZipEntry(String entryName)
    {
        // Stays null unless a matching entry is written, so a missing entry and an IOException
        // both yield null.
        String absolutePath = null;
        StorageLocation zipFile = FolderUtils.fromString(this.getZipFilePath());

        if (!isZipFile())
            throw new IllegalStateException("Not a zip file: " + fileName);

        try ( InputStream input = new BufferedInputStream(zipFile.openInputStream());
                ZipInputStream extractor = new ZipInputStream(input))
        {
            ZipEntry entry;
            while ((entry = extractor.getNextEntry()) != null)
            {
                // Matches the full stored entry name exactly, case included, and stops at the
                // first match.
                if (!entry.isDirectory() && entry.getName().equals(entryName))
                {
                    // shave off any parent folder names
                    int fileIndex = entry.getName().lastIndexOf("\\");
                    // Backslash is tried first and slash only when no backslash exists. For
                    // disks/Game.dsk the slash at index 5 becomes 6 after the pre-increment,
                    // leaving Game.dsk; with no separator, -1 becomes 0 and the whole name is
                    // kept.
                    if (fileIndex == -1)
                        fileIndex = entry.getName().lastIndexOf("/");

                    byte[] buffer = new byte[1024];
                    // Entries with the same base name in different zip folders share one cache
                    // file, and each extraction replaces the earlier one.
                    File extractedFile = new File(AppContextHolder.getAppContext().getCacheDir(), entry.getName().substring(++fileIndex));
                    try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(extractedFile)))
                    {
                        int count;
                        while ((count = extractor.read(buffer)) > 0)
                        {
                            output.write(buffer, 0, count);
                        }
                    }
                    absolutePath = extractedFile.getAbsolutePath();
                    break;
                }
            }
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
        }

        return absolutePath;
    }

    /**
     * True only for a regular file at getAutosavePath; a directory of that name does not count.
     */
    public boolean hasAutosave()
    {
        File autosaved = new File(getAutosavePath());
        return autosaved.exists() && autosaved.isFile();
    }

    /**
     * UPLOADED games have no base URL. getInstructionsUrl, getAddendumUrl and getHistoryUrl
     * throw IllegalStateException for them.
     */
    public String getBaseUrl()
    {
        if (source == DataSource.BUNDLED)
        {
            return String.format("file:///android_asset/%s/%s", App.getInstance().getPackFolderName(), fileName);
        }
        else if (source == DataSource.PURCHASED)
        {
            String assetPath = String.format("%s/%s", App.getInstance().getPurchasedGamesDir(), fileName);
            return String.format("file://%s", assetPath);
        }

        throw new IllegalStateException("Don't know how to get the base url for: " + source.toString());
    }

    /**
     * For a zip the chosen entry name is tested instead of the zip's own name, and a zip with no
     * entry chosen is never a disk; otherwise fileName is tested. The test ignores case, so
     * GAME.DSK matches.
     */
    public boolean isDskFile()
    {
        if (isZipFile() && TextUtils.isEmpty(this.zipEntryName))
            return false;

        for (String item : new String[] { ".dsk" })
        {
            String testItem = isZipFile() ? zipEntryName.toLowerCase(Locale.US) : fileName.toLowerCase(Locale.US);
            if (testItem.endsWith(item))
                return true;
        }

        return false;
    }

    /**
     * Identity is fileName alone, compared null-safely, with an exact class match, so two entries
     * for the same file are equal even when their settings differ.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        GameData other = (GameData) obj;
        if (this.fileName == null)
        {
            if (other.fileName != null)
                return false;
        }
        else if (!this.fileName.equals(other.fileName))
        {
            return false;
        }

        return true;
    }

    /**
     * Reads the slot that setButtonMapping writes, using the same anchors in the same order, so
     * the two methods must change together.
     */
    public byte getButtonMapping(ControllerButton buttonType)
    {
        int buttonOffset = buttonType.ordinal();
        int stickOffset = ControllerButton.PAN_UP.ordinal();
        int stick2Offset = ControllerButton.RIGHT_STICK_UP.ordinal();
        int buttonOffset1 = ControllerButton.B.ordinal();
        int gestureOffset = ControllerButton.GREEN_BUTTON.ordinal();

        if (unmappableButtons.contains(buttonType)) {
            throw new IllegalArgumentException(buttonType.toString() + " cannot be mapped");
        }

        if (buttonOffset >= stickOffset) {
            return getGestureMappings()[buttonOffset - stickOffset];
        }
        if (buttonOffset >= stick2Offset) {
            return getGestureMappings()[buttonOffset - stick2Offset];
        }
        if (buttonOffset >= buttonOffset1) {
            return getButtonMappings()[buttonOffset - buttonOffset1];
        }

        return getButtonMappings()[buttonOffset - gestureOffset];
    }
    /**
     * Builds a new label map for a screen filter. With ScreenFilter.None it returns every mapping
     * outside the LEFT_STICK to R2 range. With any other filter, mappings already in that range
     * are returned on their own; failing that, touch controls are moved into the range by ordinal
     * shifts and gestures are given spare trigger buttons.
     */
    public Map<ControllerButton, ButtonLabel> getMappingsFor(ScreenFilter filterType) {
        Map<ControllerButton, ButtonLabel> mappings = new HashMap<>();

        if (filterType == ScreenFilter.None) {
            for (ControllerButton key : controlMappings.keySet()) {
                // These ordinal bounds, like EnumSet.range below, rely on declaration order and
                // include both LEFT_STICK and R2.
                if (key.ordinal() >= ControllerButton.LEFT_STICK.ordinal() &&
                        key.ordinal() <= ControllerButton.R2.ordinal())
                    continue;

                mappings.put(key, controlMappings.get(key));
            }
            return mappings;
        }

        for (ControllerButton cb : EnumSet.range(ControllerButton.LEFT_STICK, ControllerButton.R2)) {
            ButtonLabel button = controlMappings.get(cb);
            if (button != null) {
                mappings.put(cb, button);
            }
        }

        // Any explicit mapping in the controller range means the touch layout is not translated at
        // all.
        if (mappings.size() > 0) {
            return mappings;
        }

        // A control at ordinal n is stored under the value at n plus LEFT_STICK's ordinal; a
        // target past the last enum value throws ArrayIndexOutOfBoundsException.
        for (ControllerButton cb : EnumSet.range(ControllerButton.THUMBPAD, ControllerButton.YELLOW_BUTTON)) {
            ButtonLabel button = controlMappings.get(cb);
            if (button != null) {
                int offset = ControllerButton.LEFT_STICK.ordinal();
                mappings.put(ControllerButton.values()[cb.ordinal() + offset], button);
            }
        }

        // Pan directions keep their own keys, except under Enhanced, where each moves to the value
        // at the same distance from RIGHT_STICK_UP, so PAN_UP becomes RIGHT_STICK_UP.
        for (ControllerButton cb : EnumSet.range(ControllerButton.PAN_UP, ControllerButton.PAN_RIGHT)) {
            ButtonLabel button = controlMappings.get(cb);
            if (button != null) {
                if (ScreenFilter.Enhanced == filterType) {
                    int offset = ControllerButton.PAN_UP.ordinal();
                    mappings.put(ControllerButton.values()[cb.ordinal() - offset + ControllerButton.RIGHT_STICK_UP
                            .ordinal()], button);
                }
                else {
                    mappings.put(cb, button);
                }
            }
        }

        // Gestures take trigger buttons in L1 to R2 order, one gesture per key; outside Enhanced,
        // L2 and R2 start out reserved, so there the first gesture gets L1. A gesture left without
        // a free key stays under its own value.
        Set<ControllerButton> mappedTriggerKeys = new HashSet<>();
        if (ScreenFilter.Enhanced != filterType) {
            mappedTriggerKeys.add(ControllerButton.L2);
            mappedTriggerKeys.add(ControllerButton.R2);
        }
        for (ControllerButton cb : EnumSet.range(ControllerButton.SWIPE_UP, ControllerButton.THREE_FINGER_TAP)) {
            ButtonLabel button = controlMappings.get(cb);
            if (button != null) {
                boolean found = false;
                for (ControllerButton key : EnumSet.range(ControllerButton.L1, ControllerButton.R2)) {
                    if (!mappedTriggerKeys.contains(key)) {
                        found = true;
                        mappedTriggerKeys.add(key);
                        mappings.put(key, button);
                        break;
                    }
                }
                if (!found) {
                    mappings.put(cb, button);
                }
            }
        }

        return mappings;
    }

    /**
     * Same zip-entry rule as isDskFile, testing for .rzx.
     */
    public boolean isRzxFile()
    {
        if (isZipFile() && TextUtils.isEmpty(this.zipEntryName))
            return false;
        

        for (String item : new String[] { ".rzx", })
        {
            String testItem = isZipFile() ? zipEntryName.toLowerCase(Locale.US) : fileName.toLowerCase(Locale.US);
            if (testItem.endsWith(item))
                return true;
        }

        return false;
    }

    /**
     * True for .szx, .sna or .z80, judged on the chosen entry for zips, so a zip with no entry
     * chosen is not a snapshot.
     */
    public boolean isSnapshotFile()
    {
        if (isZipFile() && TextUtils.isEmpty(this.zipEntryName))
            return false;
        

        for (String item : new String[] { ".szx", ".sna", ".z80" })
        {
            String testItem = isZipFile() ? zipEntryName.toLowerCase(Locale.US) : fileName.toLowerCase(Locale.US);
            if (testItem.endsWith(item))
                return true;
        }

        return false;
    }

    /**
     * Computed once and cached. Only a leading The followed by a space, in that exact case, is
     * dropped, so The Hobbit shows as Hobbit while Theatre and the Hobbit are kept whole. Later
     * changes to title are not seen, and title must be non-null on the first call.
     */
    public String getDisplayTitle()
    {
        if (displayTitle == null)
        {
            if (title.startsWith("The "))
            {
                displayTitle = title.substring(4);
            }
            else
            {
                displayTitle = title;
            }            
        }
        return displayTitle;
    }

    /**
     * Also accepts .blk, which listGameFiles does not offer from zips; shouldPromptForMode and
     * hasMediaEntries depend on this test.
     */
    public boolean isTapeFile()
    {
        if (isZipFile() && TextUtils.isEmpty(this.zipEntryName))
            return false;
        

        for (String fileType : new String[] { ".tap", ".tzx", ".blk", })
        {
            String testFile = isZipFile() ? zipEntryName.toLowerCase(Locale.US) : fileName.toLowerCase(Locale.US);
            if (testFile.endsWith(fileType))
                return true;
        }

        return false;
    }

    /**
     * An uploaded game looks for fileName.artwork.png, then .jpg, beside the game file and
     * otherwise falls back to a raw resource chosen by extension; other sources open Artwork.png
     * from the game folder through openAsset.
     */
    public InputStream openArtwork() throws IOException
    {
        if (source == DataSource.UPLOADED)
        {
            StorageLocation artworkDir = App.getInstance().getUserGamesFolder();
            StorageLocation fileRef = FolderUtils.getChild(artworkDir, fileName + ".artwork.png");
            if (!fileRef.exists())
                fileRef = FolderUtils.getChild(artworkDir, fileName + ".artwork.jpg");
            if (fileRef.exists())
                return new BufferedInputStream(fileRef.openInputStream());

            // fall back to a generic image for the file type
        
            int index = fileName.lastIndexOf(".");
            // fileName must contain a dot here, because a lastIndexOf result of -1 makes substring
            // throw. Any unlisted extension, .szx included, keeps the szx image; Pack.ZIP
            // lowercases to .zip and gets the zip image.
            String fileType = fileName.substring(index).toLowerCase(Locale.US);
            int rawId = R.raw.szx_file_l;
            if (fileType.equals(".z80"))
                rawId = R.raw.z80_file_l;
            else if (fileType.equals(".tap"))
                rawId = R.raw.tap_file_l;
            else if (fileType.equals(".tzx"))
                rawId = R.raw.tzx_file_l;
            else if (fileType.equals(".sna"))
                rawId = R.raw.sna_file_l;
            else if (fileType.equals(".zip"))
                rawId = R.raw.zip_file_l;
            else if (fileType.equals(".dsk"))
                rawId = R.raw.dsk_file_l;
            else if (fileType.equals(".rzx"))
                rawId = R.raw.rzx_file_l;

            return AppContextHolder.getAppContext().getResources().openRawResource(rawId);
        }

        return openAsset("Artwork.png");
    }

    @Override
    public String toString()
    {
        if (getTitle() != null)
            return getTitle();

        return super.toString();
    }

    /**
     * Follows openArtwork's steps with .icon.png and .icon.jpg, the raw resources without the _l
     * suffix, and Icon.png for other sources.
     */
    public InputStream openIcon() throws IOException
    {
        if (source == DataSource.UPLOADED)
        {
            StorageLocation artworkDir = App.getInstance().getUserGamesFolder();
            StorageLocation fileRef = FolderUtils.getChild(artworkDir, fileName + ".icon.png");
            if (!fileRef.exists())
                fileRef = FolderUtils.getChild(artworkDir, fileName + ".icon.jpg");
            if (fileRef.exists())
                return new BufferedInputStream(fileRef.openInputStream());

            // fall back to a generic icon for the file type
        
            int index = fileName.lastIndexOf(".");
            // Same dot requirement and szx default as the artwork fallback.
            String fileType = fileName.substring(index).toLowerCase(Locale.US);
            int rawId = R.raw.szx_file;
            if (fileType.equals(".z80"))
                rawId = R.raw.z80_file;
            else if (fileType.equals(".tap"))
                rawId = R.raw.tap_file;
            else if (fileType.equals(".tzx"))
                rawId = R.raw.tzx_file;
            else if (fileType.equals(".sna"))
                rawId = R.raw.sna_file;
            else if (fileType.equals(".zip"))
                rawId = R.raw.zip_file;
            else if (fileType.equals(".dsk"))
                rawId = R.raw.dsk_file;
            else if (fileType.equals(".rzx"))
                rawId = R.raw.rzx_file;

           return AppContextHolder.getAppContext().getResources().openRawResource(rawId);
        }

        return openAsset("Icon.png");
    }

    public InputStream openKeyboardBackground(boolean landscape, boolean iPad, float scaleFactor) throws IOException
    {
        String imageName = String.format("KeyboardBkgnd%s%s%s.png", landscape ? "Landscape" : "Portrait",
            iPad ? "-iPad" : "", (!iPad && scaleFactor >= 1.5f ? "@2x" : ""));

        return openAsset(imageName);
    }

    /**
     * Works only where getBaseUrl does; String.format writes a null historyFileName as the text
     * null.
     */
    public String getHistoryUrl()
    {
        return String.format("%s/%s", getBaseUrl(), historyFileName);
    }


	/**
	 * Orders by display title ignoring case, so The Hobbit sorts under H; each title must be
	 * non-null for its first getDisplayTitle call.
	 */
	public static class NameComparator implements Comparator<GameData>
    {
		@Override
		public int compare(GameData d1, GameData d2)
        {
            final String d1Text = d1.getDisplayTitle();
            final String d2Text = d2.getDisplayTitle();
            return d1Text.compareToIgnoreCase(d2Text);
		}
	}

    /**
     * Case-sensitive prefix test; title must be set.
     */
    public boolean isBasicGame()
    {
        return this.title.startsWith("48K BASIC") || this.title.startsWith("128K BASIC");
    }

    public void setSource(DataSource source)
    {
        this.source = source;
    }

    /**
     * Returns the stored array, not a copy.
     */
    public int[] getLevelLoaderBlocks()
    {
        return levelLoaderBlocks;
    }

    public void setJoystickType(JoystickType joystickType)
    {
        this.joystickType = joystickType;
    }

    public short getLevelLoaderTrapAddr()
    {
        return levelLoaderTrapAddr;
    }

    public void setMirrorYAxis(boolean mirrorYAxis)
    {
        this.mirrorYAxis = mirrorYAxis;
    }

    /**
     * Returns the live list that getFilePath and hasMediaEntries read.
     */
    public List<MediaEntry> getMediaEntries()
    {
        return mediaEntries;
    }

    public void setModel(SpectrumModel model)
    {
        this.model = model;
    }

    public SpectrumModel getModel()
    {
        return model;
    }

    public void setMotionSensorMode(AnalogueInputMode motionSensorMode)
    {
        this.motionSensorMode = motionSensorMode;
    }

    public AnalogueInputMode getMotionSensorMode()
    {
        return motionSensorMode;
    }

    public void setPromptForMode(boolean promptForMode)
    {
        this.promptForMode = promptForMode;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setShownStartGameAlert(boolean shownStartGameAlert)
    {
        this.shownStartGameAlert = shownStartGameAlert;
    }

    /**
     * Returns the live list whose files getFilePath copies for bundled games.
     */
    public ArrayList<Cheat> getPatches()
    {
        return patches;
    }

    public void setSpeedBoost(boolean speedBoost)
    {
        this.speedBoost = speedBoost;
    }

    /**
     * One fixed file name per game inside getGameDataPath, which hasAutosave checks.
     */
    public String getAutosavePath()
    {
        return String.format("%s/autosaved.szx", getGameDataPath());
    }

    public void setStickyShiftKeys(boolean stickyShiftKeys)
    {
        this.stickyShiftKeys = stickyShiftKeys;
    }

    public void setThumbPadRotation(ScreenRotation thumbPadRotation)
    {
        this.thumbPadRotation = thumbPadRotation;
    }

    public void setTransparentKeyboard(boolean transparentKeyboard)
    {
        this.transparentKeyboard = transparentKeyboard;
    }

    public int getRowWhenKeyboardVisible()
    {
        return rowWhenKeyboardVisible;
    }

    public void setUseMotionSensor(boolean useMotionSensor)
    {
        this.useMotionSensor = useMotionSensor;
    }

    /**
     * slot is zero-based: slot 0 gives gameslot_1.szx and slot 3 gives gameslot_4.szx.
     */
    public String getGameSlotPath(int slot)
    {
        return String.format(Locale.US, "%s/gameslot_%d.szx", getGameDataPath(), Integer.valueOf(slot + 1));
    }

    public void setUseSystemKeyboard(boolean useSystemKeyboard)
    {
        this.useSystemKeyboard = useSystemKeyboard;
    }

    public String getJoystickTypeOverride()
    {
        return joystickTypeOverride;
    }

    public void setUsr0(boolean usr0)
    {
        this.usr0 = usr0;
    }

    public ScreenRotation getThumbPadRotation()
    {
        return thumbPadRotation;
    }

    public void setZipEntryName(String zipEntryName)
    {
        this.zipEntryName = zipEntryName;
    }

    public String getInstructionsUrl()
    {
        return String.format("%s/%s", getBaseUrl(), instructionsFileName);
    }

    /**
     * The promptForMode flag counts only for uploaded tape files; bundled, purchased and non-tape
     * games never prompt.
     */
    public boolean shouldPromptForMode()
    {
        return source == DataSource.UPLOADED && promptForMode && isTapeFile();
    }

    public String getAddendumUrl()
    {
        return String.format("%s/%s", getBaseUrl(), addendumFileName);
    }

    public String getZipEntryName()
    {
        return zipEntryName;
    }

    /**
     * Needs both entries and a tape or disk file, so getFilePath may still index mediaEntries when
     * this returns false.
     */
    public boolean hasMediaEntries()
    {
        return mediaEntries.size() > 0 && (isTapeFile() || isDskFile());
    }

    public boolean allowsNormalLoading()
    {
        return allowNormalLoading;
    }

    public boolean allowsSpeedBoost()
    {
        return allowSpeedBoost;
    }

    public boolean isAnalogueThumbpad()
    {
        return analogueThumbpad;
    }

    public boolean hasVmControlPort()
    {
        return vmControlPort;
    }

    public String getInstructionsFileName()
    {
        return instructionsFileName;
    }

    public String getStartGameAlert()
    {
        return startGameAlert;
    }

    /**
     * A game with an upgrade pack offers the upgrade to the full version.
     */
    public boolean hasUpgradePack()
    {
        // Null and empty both count as no pack.
        return !TextUtils.isEmpty(upgradePack);
    }

    public String getPublisher()
    {
        return publisher;
    }

    public boolean hasNativeTouches()
    {
        return nativeTouches;
    }

    public AxesLock getAxesLock()
    {
        return axesLock;
    }

    /**
     * Always false in this class.
     */
    public boolean isReadOnly()
    {
        return false;
    }

    public byte[] getButtonMappings()
    {
        return buttonMappings;
    }

    public boolean hasKeyboardTemplate()
    {
        return keyboardTemplate;
    }

    public boolean hasLandscapeArtwork()
    {
        return landscapeArtwork;
    }

    public int getDateReleased()
    {
        return dateReleased;
    }

    public boolean isMirrorYAxis()
    {
        return mirrorYAxis;
    }

    /**
     * Uses only fileName, as equals does, so equal entries hash alike; a null fileName hashes to
     * 31.
     */
    @Override
    public int hashCode()
    {
        return 31 + (fileName == null ? 0 : fileName.hashCode());
    }

    public TapeLoadingMode getFastLoadingSpeed()
    {
        return fastLoadingSpeed;
    }

    public boolean isStopAtEndOfTape()
    {
        return stopAtEndOfTape;
    }

    public boolean isPromptForMode()
    {
        return promptForMode;
    }

    /**
     * Per-game folder under the app's game data dir, keyed by getFileNameKey; the autosave and
     * game slot paths build on it.
     */
    public String getGameDataPath()
    {
        return String.format(Locale.US, "%s/%s", App.getInstance().getGameDataDir(), getFileNameKey());
    }

    /**
     * Returns fileName unchanged; openAsset and getGameDataPath take the key from here.
     */
    public String getFileNameKey()
    {
        return fileName;
    }

    public boolean isShownStartGameAlert()
    {
        return shownStartGameAlert;
    }

    /**
     * Returns the stored array, so callers record a save date by writing into it.
     */
    public Date[] getGameSlotSaveDates()
    {
        return gameSlotSaveDates;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isSpeedBoost()
    {
        return speedBoost;
    }

    public boolean isStickyShiftKeys()
    {
        return stickyShiftKeys;
    }

    public DataSource getSource()
    {
        return source;
    }

    public boolean isAuthorOwner()
    {
        return authorIsOwner;
    }

    public byte[] getGestureMappings()
    {
        return gestureMappings;
    }

    public String getAddendumFileName()
    {
        return addendumFileName;
    }

    public boolean isTheQuillGame()
    {
        return theQuillGame;
    }

    public int getInfoseekId()
    {
        return infoseekId;
    }

    public boolean isUseKeyboardRows()
    {
        return useKeyboardRows;
    }

    public boolean isTransparentKeyboard()
    {
        return transparentKeyboard;
    }

    public boolean isUploaded()
    {
        return source == DataSource.UPLOADED;
    }

    public boolean isUseSystemKeyboard()
    {
        return useSystemKeyboard;
    }

    public boolean isUsr0()
    {
        return usr0;
    }

    public String getHistoryFileName()
    {
        return historyFileName;
    }

    /**
     * Case-insensitive suffix test on fileName, which must be non-null; the path, listing and type
     * methods all branch on it.
     */
    public boolean isZipFile()
    {
        return fileName.toLowerCase(Locale.US).endsWith(".zip");
    }

    public JoystickType getJoystickType()
    {
        return joystickType;
    }

    public void setAnalogueThumbpad(boolean analogueThumbpad)
    {
        this.analogueThumbpad = analogueThumbpad;
    }

    public String getYear()
    {
        return year;
    }

    public void setAxesLock(AxesLock axesLock)
    {
        this.axesLock = axesLock;
    }
}
