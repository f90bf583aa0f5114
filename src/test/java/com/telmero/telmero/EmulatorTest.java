/*
 * Robolectric tests that drive the emulator screen from a game's detail list and check their
 * effects on the emulator core. setUp resets TestApp, writes a default input method, stores
 * "Chuckie.tzx" with its metadata and opens GameDetailActivity for it. play() clicks "Fast play",
 * builds the ZxDisplayActivity that the click asked to start, and idles the main looper so the
 * core is running. Each test then compares snapshots from TestApp.coreState() taken before and
 * after a key press, a slot save and load, a poke, or a pause and resume. Anything that reads the
 * emulator field must run after play().
 */
package com.telmero.telmero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.telmero.telmero.model.ZxKeyboardLayout;
import com.telmero.telmero.widget.ZxKeyboardView;

import app.model.GameDataArchive;

import java.io.File;
import java.time.Duration;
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
public class EmulatorTest {
    /**
     * Kept as a controller so that detail.get() gives the detail activity, whose list and fragment
     * manager later steps use even while the emulator is open.
     */
    private ActivityController<GameDetailActivity> detail;
    /**
     * Assigned only by play(), so it is null in any test that has not called play() yet.
     */
    private ZxDisplayActivity emulator;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Written into secure settings before any activity is built, so reads made during activity
        // setup already see the value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Ime");
        // The game goes into the purchased games directory under the same file name that the
        // intent below passes as "gameFileName".
        TestApp.game(new File(TestApp.app().getPurchasedGamesDir()), "Chuckie.tzx",
                Map.of("gameTitle", "Chuckie", "joystickType", 0, "infoseekId", 7));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class)
                .putExtra("gameFileName", "Chuckie.tzx");
        // setup() takes the activity through create, start and resume, so its list is populated
        // before a test clicks a row.
        detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup();
    }

    private void clickRow(String title) {
        // Always looks the row up in the detail activity's list, not in the emulator's views.
        TestApp.clickRow(detail.get().findViewById(android.R.id.list), title);
    }

    private void play() {
        clickRow("Fast play");
        // Robolectric records the started intent instead of launching it, so the emulator activity
        // is built by hand from that same intent.
        Intent started = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(ZxDisplayActivity.class.getName(), started.getComponent().getClassName());
        emulator = Robolectric.buildActivity(ZxDisplayActivity.class, started).setup().get();
        // Two seconds of looper time let posted and delayed work run; the tests assume the core is
        // running once this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static ZxKeyboardLayout.Key key(ZxKeyboardView keyboard, String label) {
        // get() throws NoSuchElementException if no key in the layout has the label, which fails
        // the test.
        return keyboard.getKeyboardLayout().allKeys.stream().filter(k -> k.label.equals(label)).findFirst().get();
    }

    @Test
    public void playStartsTheCoreWithTheKeyboardUpAndKeysReachIt() throws Exception {
        play();
        assertTrue(TestApp.app().getCore().isRunning());
        assertTrue(TestApp.app().isCurrentGame(GameDataArchive.loadGameData("Chuckie.tzx")));
        ZxKeyboardFragment keyboardFragment = (ZxKeyboardFragment) emulator.getFragmentManager().findFragmentById(R.id.keyboardFragment);
        assertTrue(keyboardFragment.isKeyboardVisible());

        ZxKeyboardView keyboard = emulator.findViewById(R.id.keyboardView);
        // A press must change the core state and the release must bring back exactly the earlier
        // bytes, so the state is snapshotted three times.
        byte[] before = TestApp.coreState();
        keyboard.getKeyboardActionListener().onKeyPressed(key(keyboard, "Q"));
        byte[] pressed = TestApp.coreState();
        keyboard.getKeyboardActionListener().onKeyReleased(key(keyboard, "Q"));

        assertFalse(java.util.Arrays.equals(before, pressed));
        assertArrayEquals(before, TestApp.coreState());
        keyboardFragment.hideKeyboard(false);
        assertFalse(keyboardFragment.isKeyboardVisible());
    }

    @Test
    public void aSlotSavedFromTheMenuRecordsItsDateAndLoadsBack() throws Exception {
        play();
        byte[] saved = TestApp.coreState();
        // The menu item opens the slot chooser as a DialogFragment tagged "selectGameSlotDlg";
        // idling commits that fragment before it is looked up.
        shadowOf(emulator).clickMenuItem(R.id.action_save_game);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking list position 1 picks the second slot, which is why index 1 of the slot save
        // dates is checked afterwards.
        DialogFragment slots = (DialogFragment) emulator.getFragmentManager().findFragmentByTag("selectGameSlotDlg");
        ((AlertDialog) slots.getDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(GameDataArchive.loadGameData("Chuckie.tzx").getGameSlotSaveDates()[1]);

        // Poking 7 into address 40000 after the save changes the core, so equal bytes after the
        // load prove that the slot was actually restored.
        TestApp.app().enterPoke(new app.model.Poke(40000, 7));
        shadowOf(emulator).clickMenuItem(R.id.action_load_game);
        shadowOf(Looper.getMainLooper()).idle();
        slots = (DialogFragment) emulator.getFragmentManager().findFragmentByTag("selectGameSlotDlg");
        ((AlertDialog) slots.getDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(saved, TestApp.coreState());
        assertTrue(TestApp.app().getCore().isRunning());
    }

    @Test
    public void aValidPokeReachesTheCoreAndAnInvalidOneIsRefused() throws Exception {
        play();
        byte[] before = TestApp.coreState();
        // The poke dialog belongs to the detail activity, so it is found through that activity's
        // fragment manager, not the emulator's.
        clickRow("Enter Multiface pokes");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment pokes = (DialogFragment) detail.get().getFragmentManager().findFragmentByTag("enterPokesDlg");
        EditText input = pokes.getView().findViewById(R.id.edit_text1);
        Button apply = pokes.getView().findViewById(R.id.apply_button);

        // 256 does not fit in a byte and is refused: the core bytes stay as before and the text
        // stays in the field.
        input.setText("40000,256");
        apply.performClick();
        assertArrayEquals(before, TestApp.coreState());
        assertEquals("40000,256", input.getText().toString());

        // A space after the comma is accepted; a successful apply changes the core and clears the
        // field.
        input.setText("40000, 7");
        apply.performClick();
        assertFalse(java.util.Arrays.equals(before, TestApp.coreState()));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void pauseAutosavesAndResumeWaitsBehindGetReady() throws Exception {
        play();
        // A second emulator activity is built from the same intent, so pause and resume can be
        // driven through its controller.
        ActivityController<ZxDisplayActivity> controller = Robolectric.buildActivity(ZxDisplayActivity.class, emulator.getIntent());
        controller.setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        File autosave = new File(GameDataArchive.loadGameData("Chuckie.tzx").getAutosavePath());
        // Deleting any existing autosave first means the isFile check below can only pass if the
        // pause wrote a new one.
        autosave.delete();

        controller.pause();
        assertTrue(autosave.isFile());
        assertFalse(TestApp.app().getCore().isRunning());

        // After resume the core stays stopped and the "getReadyDlg" dialog is shown.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("getReadyDlg"));
        assertFalse(TestApp.app().getCore().isRunning());
    }
}
