/*
 * Writes game configs with TestApp.game into the purchased folder and loads them through
 * GameDataArchive. The tests check how key names turn into bytes and how buttons and gestures
 * share mapping slots. They also check which control labels each ScreenFilter reports.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.telmero.telmero.TestApp;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    private File purchased;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        purchased = new File(TestApp.app().getPurchasedGamesDir());
    }

    /**
     * Every load uses the name Game.tzx, so one test may load twice with different configs.
     */
    private GameData load(Map<String, Object> config) throws Exception {
        TestApp.game(purchased, "Game.tzx", config);
        return GameDataArchive.loadGameData("Game.tzx");
    }

    /**
     * TreeMap orders enum keys by declaration order, so the expected strings list buttons in
     * ControllerButton's order.
     */
    private static String labels(Map<ControllerButton, ButtonLabel> mappings) {
        Map<ControllerButton, String> sorted = new TreeMap<>();
        mappings.forEach((button, label) -> sorted.put(button, label.getLabel()));
        return sorted.toString();
    }

    @Test
    public void keyListsNameTheirKeysAndFitTheirSlots() throws Exception {
        GameData game = load(Map.of(
                "keyJoyMappings", "q, A, ENTER, symbol shift, CAPS SHIFT, BREAK SPACE",
                "additionalButtons", "NONE, 0",
                "gestures", Map.of("panUpKeys", "BREAK SPACE, Z")));

        // Six names fill five slots, and the sixth, BREAK SPACE, does not fit. Letters keep their
        // case, ENTER becomes 13, and the two shifts become 0xa1 and 0xa0.
        assertArrayEquals(new byte[] { 'q', 'A', 13, (byte) 0xa1, (byte) 0xa0 }, game.getKeyJoyMappings());
        // "NONE" becomes 0, "0" becomes the character, and the unnamed third slot stays 0.
        assertArrayEquals(new byte[] { 0, '0', 0 }, game.getButtonMappings());
        // BREAK SPACE named for a gesture becomes 32; only the first of its two keys is checked.
        assertEquals(32, game.getGestureMappings()[0]);
    }

    @Test
    public void buttonsAndGesturesShareTheirSlotsByRange() throws Exception {
        GameData game = load(Map.of());
        game.setButtonMapping(ControllerButton.GREEN_BUTTON, (byte) 'G');
        game.setButtonMapping(ControllerButton.Y, (byte) 'Y');
        game.setButtonMapping(ControllerButton.RIGHT_STICK_DOWN, (byte) 'D');
        game.setButtonMapping(ControllerButton.THREE_FINGER_TAP, (byte) '3');

        // GREEN_BUTTON writes slot 0, which B reads back, and Y lands in slot 2. RIGHT_STICK_DOWN
        // shares a slot with PAN_DOWN outside the button array, and THREE_FINGER_TAP lands at
        // gesture index 9.
        assertArrayEquals(new byte[] { 'G', 0, 'Y' }, game.getButtonMappings());
        assertEquals('G', game.getButtonMapping(ControllerButton.B));
        assertEquals('D', game.getButtonMapping(ControllerButton.PAN_DOWN));
        assertEquals('3', game.getGestureMappings()[9]);
        // Fixed controls reject a mapping with IllegalArgumentException.
        for (ControllerButton fixed : new ControllerButton[] { ControllerButton.THUMBPAD, ControllerButton.RED_BUTTON,
                ControllerButton.A, ControllerButton.LEFT_STICK }) {
            try {
                game.setButtonMapping(fixed, (byte) 'X');
                fail(fixed + " was mapped");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void controlsMoveOntoTheControllerThatIsThere() throws Exception {
        GameData game = load(Map.of(
                "controls", Map.of("thumbPad", "Move", "redButton", "Fire"),
                "gestures", Map.of("panUp", "Look", "swipeUp", "Jump", "twoFingerTap", "Map", "threeFingerTap", "Pause")));

        // With no filter, the screen names stay. Standard moves the thumbpad to LEFT_STICK, the
        // red button to A, the swipe to L1 and the two-finger tap to R1. Enhanced also moves the
        // pan to RIGHT_STICK_UP and the three-finger tap to L2.
        assertEquals("{THUMBPAD=Move, RED_BUTTON=Fire, PAN_UP=Look, SWIPE_UP=Jump, TWO_FINGER_TAP=Map, THREE_FINGER_TAP=Pause}",
                labels(game.getMappingsFor(ScreenFilter.None)));
        assertEquals("{LEFT_STICK=Move, A=Fire, L1=Jump, R1=Map, PAN_UP=Look, THREE_FINGER_TAP=Pause}",
                labels(game.getMappingsFor(ScreenFilter.Standard)));
        assertEquals("{LEFT_STICK=Move, A=Fire, RIGHT_STICK_UP=Look, L1=Jump, R1=Map, L2=Pause}",
                labels(game.getMappingsFor(ScreenFilter.Enhanced)));

        // Explicit gamepad controls replace the moved ones under Standard, so the thumbpad label
        // is gone. The None filter does not report them.
        GameData gamepad = load(Map.of("controls", Map.of("thumbPad", "Move"),
                "gamepadControls", Map.of("B", Map.of("title", "Bomb"))));
        assertEquals("{B=Bomb}", labels(gamepad.getMappingsFor(ScreenFilter.Standard)));
        assertNull(gamepad.getMappingsFor(ScreenFilter.None).get(ControllerButton.B));
    }
}
