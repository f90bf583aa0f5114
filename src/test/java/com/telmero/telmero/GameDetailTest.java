/*
 * Robolectric tests for the game detail screen, built as a ListView with header views over a
 * grouped adapter of section titles and rows. setUp resets TestApp, writes a default input method
 * and stores a purchased "Knight.tzx" with full metadata; other tests add an uploaded "Mango.tap"
 * through the uploadedGamesFolder preference. open() builds the activity for a file name, and
 * rows(), rowOf() and rowView() read the list through each row's ViewHolder tag. Changes are made
 * by clicking rows, clicking switches or calling onItemSelected, then the activity is paused and
 * GameDataArchive.loadGameData shows what was stored.
 */
package com.telmero.telmero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.model.ControllerButton;
import app.model.GameData;
import app.model.GameDataArchive;
import app.model.JoystickType;
import app.ui.GroupedAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameDetailTest {
    /**
     * Purchased games directory of the freshly reset app; the test game is written into it.
     */
    private File purchased;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Ime");
        purchased = new File(TestApp.app().getPurchasedGamesDir());
        // joystickType 1 shows up as "Controls (Kempston joystick)", and the thumbPad and
        // redButton texts become that section's "Move" and "Fire" rows.
        TestApp.game(purchased, "Knight.tzx", Map.of(
                "gameTitle", "Knight", "originalPublisher", "Zed Soft", "authors", "Ann Author",
                "dateReleased", 1985, "instructions", "Instructions.html", "infoseekId", 123,
                "joystickType", 1,
                "controls", Map.of("thumbPad", "Move", "redButton", "Fire", "redButtonSubtitle", "Jumps too")));
    }

    /**
     * Builds the detail activity for one game file; returning the controller lets tests pause it
     * later, which saves the game data.
     */
    private static ActivityController<GameDetailActivity> open(String game) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class)
                .putExtra("gameFileName", game);
        return Robolectric.buildActivity(GameDetailActivity.class, intent).setup();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The section titles, then each row's first text, as the list shows them. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // The list wraps its adapter because it has header views; the wrapped adapter's positions
        // skip those headers.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row view each time, and its
            // ViewHolder tag exposes the title text.
            GameDetailFragment.ViewHolder holder = (GameDetailFragment.ViewHolder) adapter.getView(i, null, list).getTag();
            rows.add(holder.title.getText().toString());
        }
        return rows;
    }

    @Test
    public void aGameOpensWithItsHeaderSectionsAndControls() {
        GameDetailActivity activity = open("Knight.tzx").get();
        ListView list = list(activity);

        assertEquals("Knight", ((TextView) list.findViewById(R.id.gameTitle)).getText().toString());
        assertEquals("Zed Soft", ((TextView) list.findViewById(R.id.publisher)).getText().toString());
        assertEquals("\u00a91985 Ann Author", ((TextView) list.findViewById(R.id.authors)).getText().toString());
        List<String> rows = rows(list);
        // The replace turns the text into LOAD followed by two quote marks. The expected list runs
        // in order: section titles, the five empty save slots, the instruction rows, the hardware
        // rows, the controls from the metadata and the hints rows.
        assertEquals(List.of("Knight", "Fast play", "Load \"\"".replace("Load", "LOAD"),
                "Saved game slots", "1. (empty)", "2. (empty)", "3. (empty)", "4. (empty)", "5. (empty)",
                "Instructions", "Original instructions", "Hardware", "Speed boost",
                "Controls (Kempston joystick)", "Move", "Fire",
                "Hints, tips and pokes", "The Tipshop", "Enter Multiface pokes"), rows);
    }

    private static GameDetailFragment fragment(Activity activity) {
        return (GameDetailFragment) activity.getFragmentManager().findFragmentById(R.id.game_detail_container);
    }

    /**
     * Returns a ListView position that counts the header views, which is what performItemClick
     * expects. indexOf means the first row with that title wins, and a missing title fails with
     * the full row list in the message.
     */
    private static int rowOf(ListView list, String title) {
        List<String> rows = rows(list);
        assertTrue(title + " in " + rows, rows.contains(title));
        return list.getHeaderViewsCount() + rows.indexOf(title);
    }

    private static android.view.View rowView(ListView list, String title) {
        // Converts back to a wrapped adapter index by taking away the header count.
        int position = rowOf(list, title) - list.getHeaderViewsCount();
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(position, null, list);
    }

    /**
     * Writes Mango.tap into a fresh temp folder and stores that folder's path under
     * "uploadedGamesFolder"; commit() writes synchronously, so the next activity reads the new
     * path.
     */
    private File uploadedGame() throws Exception {
        File folder = java.nio.file.Files.createTempDirectory("my-games").toFile();
        java.nio.file.Files.write(new File(folder, "Mango.tap").toPath(), "a tape".getBytes());
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uploadedGamesFolder", folder.getPath()).commit();
        return folder;
    }

    @Test
    public void aSwitchAndAChooserAreSavedAndLoadBack() throws Exception {
        uploadedGame();
        ActivityController<GameDetailActivity> controller = open("Mango.tap");
        ListView list = list(controller.get());
        ((GameDetailFragment.ViewHolder) rowView(list, "Speed boost").getTag()).toggle.performClick();
        // Calls the dialog callback directly with the request code's ordinal and the joystick's
        // ordinal, which skips the chooser dialog itself.
        fragment(controller.get()).onItemSelected(GameDetailFragment.DialogRequestCode.SELECT_JOYSTICK.ordinal(),
                JoystickType.COMCOM.ordinal());
        // The sublist starts at the "Joystick emulation" title and stops before "Additional
        // buttons", so 7 means the title plus six rows.
        assertEquals("up, down, left, right and fire rows", 6 + 1,
                rows(list).subList(rows(list).indexOf("Joystick emulation"), rows(list).indexOf("Additional buttons")).size());
        // Pausing is what stores the edits; loadGameData reads back what was stored.
        controller.pause();

        GameData saved = GameDataArchive.loadGameData("Mango.tap");
        assertTrue(saved.isSpeedBoost());
        assertEquals(JoystickType.COMCOM, saved.getJoystickType());
    }

    @Test
    public void aKeyChosenOnTheSpectrumKeyboardLandsInTheButtonMapping() throws Exception {
        uploadedGame();
        ActivityController<GameDetailActivity> controller = open("Mango.tap");
        ListView list = list(controller.get());
        // The first "(none)" row in the list is the one clicked, and the final assertion reads it
        // back as the green button's mapping.
        int green = rowOf(list, "(none)");
        list.performItemClick(list.getChildAt(0), green, 0);
        // The row click asks for ChooseKeyActivity with a result, and Robolectric records that
        // request.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(ChooseKeyActivity.class.getName(), chooser.getComponent().getClassName());

        ChooseKeyActivity choose = Robolectric.buildActivity(ChooseKeyActivity.class, chooser).setup().get();
        com.telmero.telmero.widget.ZxKeyboardView keyboard = choose.findViewById(R.id.keyboardView);
        com.telmero.telmero.model.ZxKeyboardLayout.Key q = keyboard.getKeyboardLayout().allKeys.stream()
                .filter(k -> k.label.equals("Q")).findFirst().get();
        // It is the key release, not the press, that puts the key's label into the text field.
        keyboard.getKeyboardActionListener().onKeyReleased(q);
        assertEquals("Q", ((TextView) choose.findViewById(R.id.edit_text1)).getText().toString());
        ((Button) choose.findViewById(R.id.ok_button)).performClick();
        // Robolectric does not deliver results between activities by itself, so the chooser's
        // result code and intent are passed back to the detail activity here.
        shadowOf(controller.get()).receiveResult(chooser, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        controller.pause();

        assertEquals('Q', GameDataArchive.loadGameData("Mango.tap").getButtonMapping(ControllerButton.GREEN_BUTTON));
    }

    @Test
    public void theModelListsMapTheirRowsToModelAndUsr0() throws Exception {
        uploadedGame();
        GameDetailActivity activity = open("Mango.tap").get();
        GameDetailFragment fragment = fragment(activity);
        ListView list = list(activity);
        // In the prompt-or-model-ex list, row 0 is "(prompt)", rows 1 to 6 map one to one onto the
        // subtitles shown, and row 14 gives "Scorpion (USR 0)".
        int ex = GameDetailFragment.DialogRequestCode.SELECT_PROMPT_OR_SELECT_MODEL_EX.ordinal();
        String[] expected = { "(prompt)", "ZX Spectrum 16K", "ZX Spectrum 48K", "ZX Spectrum 128K",
                "ZX Spectrum 128K (USR 0)", "ZX Spectrum +2", "ZX Spectrum +2 (USR 0)", "Scorpion (USR 0)" };
        int[] rowsPicked = { 0, 1, 2, 3, 4, 5, 6, 14 };
        for (int i = 0; i < rowsPicked.length; i++) {
            fragment.onItemSelected(ex, rowsPicked[i]);
            TextView subtitle = ((GameDetailFragment.ViewHolder) rowView(list, "Model").getTag()).subtitle;
            assertEquals(expected[i], subtitle.getText().toString());
        }
        // The plain prompt-or-model list also shows "ZX Spectrum 128K" for row 3.
        fragment.onItemSelected(GameDetailFragment.DialogRequestCode.SELECT_PROMPT_OR_SELECT_MODEL.ordinal(), 3);
        assertEquals("ZX Spectrum 128K", ((GameDetailFragment.ViewHolder) rowView(list, "Model").getTag()).subtitle.getText().toString());
    }
}
