/*
 * Checks ZxKeyboardView's touch rules and PokeDialogFragment.parsePoke under Robolectric. setUp
 * builds a keyboard measured 640 pixels wide whose listener records each press as +label and each
 * release as -label in events, so a test can compare the exact order of presses and releases.
 * key() and keyAt() read key bounds and labels from the keyboard's layout, and tap() sends a down
 * and an up at a key's centre.
 */
package com.telmero.telmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telmero.telmero.model.ZxKeyboardLayout;
import com.telmero.telmero.widget.ZxKeyboardView;

import app.model.Poke;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardAndPokeRulesTest {
    private ZxKeyboardView keyboard;
    /**
     * JUnit builds a fresh instance for each test, so events starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        keyboard = new ZxKeyboardView(RuntimeEnvironment.getApplication(), null);
        keyboard.setPlayKeyClickSound(false);
        keyboard.setKeyboardActionListener(new ZxKeyboardView.KeyboardActionListener() {
            @Override
            public void onKeyPressed(ZxKeyboardLayout.Key key) {
                events.add("+" + key.label);
            }

            @Override
            public void onKeyReleased(ZxKeyboardLayout.Key key) {
                events.add("-" + key.label);
            }
        });
        // The width is exact and the height unspecified, so the keyboard picks its own height from
        // the width: 640 gives 336.
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
    }

    private ZxKeyboardLayout.Key key(String label) {
        return keyboard.getKeyboardLayout().allKeys.stream().filter(k -> k.label.equals(label)).findFirst().get();
    }

    private String keyAt(int x, int y) {
        int index = keyboard.findKeyAt(x, y);
        // findKeyAt gives a negative index where no key is found, read here as null.
        return index < 0 ? null : keyboard.getKeyboardLayout().allKeys.get(index).label;
    }

    private void tap(String label) {
        ZxKeyboardLayout.Key key = key(label);
        long now = SystemClock.uptimeMillis();
        // The key's centre, so the touch lands on the key and not on a neighbour's edge.
        float x = key.left + key.width / 2f, y = key.top + key.height / 2f;
        keyboard.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        keyboard.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTouchFindsTheKeyUnderItOrTheNearest() {
        ZxKeyboardLayout.Key q = key("Q");
        ZxKeyboardLayout.Key w = key("W");
        assertEquals(640, keyboard.getMeasuredWidth());
        assertEquals(336, keyboard.getMeasuredHeight());
        assertEquals("Q", keyAt(q.left + 1, q.top + 1));
        // One pixel left of W lies outside W's bounds, yet the key found is still W.
        assertEquals("W", keyAt(w.left - 1, w.top + w.height / 2));
        assertEquals("BREAK SPACE", keyAt(639, key("BREAK SPACE").top + 1));
        // x of -1 is left of the view and finds no key.
        assertNull(keyAt(-1, 10));
        assertEquals(40, keyboard.getKeyboardLayout().allKeys.size());
    }

    @Test
    public void stickyShiftsHoldUntilTheNextKey() {
        tap("CAPS SHIFT");
        tap("A");
        assertEquals(List.of("+CAPS SHIFT", "-CAPS SHIFT", "+A", "-A"), events);

        events.clear();
        keyboard.setStickyShiftKeys(true);
        tap("CAPS SHIFT");
        tap("A");
        // Sticky: the shift is pressed on its tap and let go only after the next key's press,
        // ahead of that key's release.
        assertEquals(List.of("+CAPS SHIFT", "+A", "-CAPS SHIFT", "-A"), events);

        events.clear();
        tap("SYMBOL SHIFT");
        tap("SYMBOL SHIFT");
        assertEquals("a second tap lets go", List.of("+SYMBOL SHIFT", "-SYMBOL SHIFT"), events);
    }

    @Test
    public void pokesAreAnAddressAndAByteSeparatedByAComma() {
        // Spaces around the numbers are allowed; address 65535 and value 255 are the largest
        // accepted.
        Poke poke = PokeDialogFragment.parsePoke(" 65535 , 255 ,9");
        assertEquals(65535, poke.getAddress());
        assertEquals(255, poke.getValue());
        assertEquals(0, PokeDialogFragment.parsePoke("0,0").getAddress());
        // Each gives null: an address above 65535 or below 0, a value above 255 or below 0, no
        // comma, an empty side, hex, or nothing at all.
        for (String invalid : new String[] { "65536,1", "-1,1", "1,256", "1,-1", "1 2", "1,", ",1", "0x10,1", "" })
            assertNull(invalid, PokeDialogFragment.parsePoke(invalid));
    }
}
