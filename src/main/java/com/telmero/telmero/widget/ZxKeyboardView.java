/*
 * Draws an on-screen keyboard from an XML layout resource picked by screen orientation, and turns
 * multi-touch input into key press and release callbacks. The constructor and configuration
 * changes load an unscaled layout. Each measure pass builds a scaled copy fitted to the view
 * width, and drawing, hit-testing and invalidation all read that copy. On each touch event
 * updatePointers finds the keys under the active pointers, compares them with pressedKeys, and
 * calls pressKey or releaseKey for each change; those two methods notify the listener. When sticky
 * shift keys are on, the two shift keys latch on a tap, and a later release of another key clears
 * the latch.
 */
package com.telmero.telmero.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telmero.telmero.R;
import com.telmero.telmero.model.ZxKeyboardLayout;

import java.io.IOException;
import java.io.InputStream;

public class ZxKeyboardView extends View {
    /**
     * Set only through setBackgrounds; when one is null, loadLayout uses the built-in drawable for
     * that orientation.
     */
    private Drawable portraitBackground;
    private Drawable landscapeBackground;
    /**
     * Its nine-patch padding is what onDraw uses to inset every label position inside a key;
     * keyDownBackground is drawn instead while a key's shifted flag is set.
     */
    private NinePatchDrawable keyBackground;
    private NinePatchDrawable keyDownBackground;

    /**
     * One paint is reconfigured before every measure and draw, so each text block below sets its
     * own colour, typeface, size and alignment rather than relying on earlier state.
     */
    private final Paint labelPaint = new Paint();
    private final Rect padding = new Rect();
    private final Rect textBounds = new Rect();
    /**
     * Holds the bold "Q" bounds taken in onDraw, so the landscape symbol can be centred against
     * the main label's height after textBounds has been reused.
     */
    private final Rect labelBounds = new Rect();
    /**
     * These points are offsets from a key's top-left corner. They are computed once per onDraw and
     * shared by every key, which only works because all keys share layout.keyHeight.
     */
    private final Point labelPoint = new Point();
    private final Point keywordPoint = new Point();
    private final Point symbolPoint = new Point();
    private final Point symbolAltPoint = new Point();

    /**
     * Until the first measure both fields refer to the same parsed object. After it, layout is a
     * scaled copy rebuilt on every measure while baseLayout stays unscaled.
     */
    private ZxKeyboardLayout baseLayout;
    private ZxKeyboardLayout layout;

    /**
     * Indices into layout.allKeys; only the first pressedCount entries are meaningful. The size of
     * 10 matches the pointer cap in updatePointers.
     */
    private final int[] pressedKeys = new int[10];
    private int pressedCount = 0;

    private KeyboardActionListener keyboardActionListener;

    private boolean dimmed;
    private boolean playKeyClickSound = true;
    AudioManager audioManager;

    private boolean stickyShiftKeys = false;

    /**
     * Latched flags are toggled by tapping a shift key in sticky mode and outlive the touch. Held
     * flags are recomputed on every updatePointers call from whether a pointer currently rests on
     * that shift key.
     */
    private boolean capsShiftLatched;
    private boolean symbolShiftLatched;
    private boolean capsShiftHeld;
    private boolean symbolShiftHeld;

    public ZxKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadLayout();
    }

    /**
     * Expects the canvas already translated to the key's top-left corner; yOffset is the key
     * height, so the background fills key.width by yOffset.
     */
    private void drawKey(Canvas canvas, ZxKeyboardLayout.Key key, int yOffset, boolean isLandscape) {
        if (key.shifted) {
            keyDownBackground.setBounds(0, 0, key.width, yOffset);
            keyDownBackground.draw(canvas);
        } else {
            keyBackground.setBounds(0, 0, key.width, yOffset);
            keyBackground.draw(canvas);
        }

        // Draw labels
        labelPaint.setColor(Color.WHITE);
        labelPaint.setAntiAlias(true);

        // Regular and number keys get one bold label at the shared top-left labelPoint; every
        // other key type falls through to the multi-line centred form.
        if (key.keyType == ZxKeyboardLayout.KeyType.REGULAR_KEY || key.keyType == ZxKeyboardLayout.KeyType.NUMBER_KEY) {
            labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
            labelPaint.setTextSize(layout.labelFontSize);
            labelPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(key.label, labelPoint.x, labelPoint.y, labelPaint);
        } else {
            // One line per word of the label, centred vertically
            if (key.keyType == ZxKeyboardLayout.KeyType.SYMBOL_SHIFT)
                labelPaint.setColor(Color.RED);

            labelPaint.setTypeface(Typeface.DEFAULT);
            labelPaint.setTextSize(layout.labelFontSize2);
            labelPaint.setTextAlign(Paint.Align.CENTER);

            String[] strArray = key.label.split("\\s+");
            int x = (key.width / 2);
            int y = 0;
            int lineHeight = 0;
            int lineSpacing = 0;
            for (String str : strArray) {
                labelPaint.getTextBounds(str, 0, str.length(), textBounds);

                if (y == 0) {
                    lineHeight = textBounds.height();
                    lineSpacing = (int)(lineHeight * 0.75);
                    // Vertical centring, for example: lineHeight 20 gives lineSpacing 15; two
                    // words need 20*2 + 15 = 55; with yOffset 100 and padding height 20, the first
                    // line's top lands at (100 - 20 - 55) / 2 = 12.
                    int totalTextHeight = lineHeight * strArray.length + lineSpacing * (strArray.length - 1);

                    y = (yOffset - padding.height() - totalTextHeight) / 2;
                }

                // textBounds.top is negative (above the baseline), so adding its negation shifts
                // the baseline down until the glyph's top sits at y.
                canvas.drawText(str, x, y + -textBounds.top, labelPaint);
                y += lineHeight + lineSpacing;
            }
        }

        // Keyword
        if (!TextUtils.isEmpty(key.modeLabel)) {
            // Landscape and tablet layouts use the shorter keyword, since key widths there leave
            // less room beside the label.
            String keyword = isLandscape ? key.shortModeLabel : key.modeLabel;

            labelPaint.setColor(Color.WHITE);
            labelPaint.setTypeface(Typeface.DEFAULT);
            labelPaint.setTextSize(layout.keywordFontSize);
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(keyword, keywordPoint.x, keywordPoint.y, labelPaint);
        }

        // Symbol
        if (!TextUtils.isEmpty(key.symLabel)) {
            labelPaint.setColor(Color.rgb(204, 0, 0));
            labelPaint.setTypeface(Typeface.DEFAULT);
            // Number keys draw their symbol centred at the bottom (symbolAltPoint) in the second
            // symbol size; all other keys right-align it at symbolPoint.
            labelPaint.setTextSize(key.keyType == ZxKeyboardLayout.KeyType.NUMBER_KEY ? layout.symbolFontSize2 : layout.symbolFontSize);

            if (key.keyType != ZxKeyboardLayout.KeyType.NUMBER_KEY) {
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(key.symLabel, symbolPoint.x, symbolPoint.y, labelPaint);
            } else {
                labelPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(key.symLabel, symbolAltPoint.x, symbolAltPoint.y, labelPaint);
            }
        }
    }

    private void updatePointers(MotionEvent event) {
        // Check current pointers
        int action = event.getActionMasked();
        // During ACTION_POINTER_UP the lifting pointer is still reported, so its index is skipped
        // to treat it as already gone.
        boolean ignorePointerUp = action == MotionEvent.ACTION_POINTER_UP;
        int ignoredPointerIndex = event.getActionIndex();
        int pointerCount = event.getPointerCount();

        int[] currentKeys = new int[10];
        int currentCount = 0;
        MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();

        // Reset before the scan so the held flags describe only this event's pointers; releaseKey,
        // called below, reads them to decide whether a latch may be cleared.
        capsShiftHeld = false;
        symbolShiftHeld = false;
        // At most 10 pointers are read, matching the fixed array sizes.
        for (int i = 0; i < pointerCount && i < 10; i++) {
            if (ignorePointerUp && i == ignoredPointerIndex)
                continue;

            event.getPointerCoords(i, pointerCoords);

            int keyIndex = findKeyAt((int)pointerCoords.x, (int)pointerCoords.y);
            // -1 means findKeyAt had no candidate key, so the pointer is ignored.
            if (keyIndex != -1) {
                currentKeys[currentCount++] = keyIndex;

                if (stickyShiftKeys) {
                    ZxKeyboardLayout.KeyType keyType = layout.allKeys.get(keyIndex).keyType;

                    if (keyType == ZxKeyboardLayout.KeyType.CAPS_SHIFT)
                        capsShiftHeld = true;
                    else if (keyType == ZxKeyboardLayout.KeyType.SYMBOL_SHIFT)
                        symbolShiftHeld = true;
                }
            }
        }

        // Release no longer pressed
        for (int i = 0; i < pressedCount; i++) {
            int key = pressedKeys[i];
            boolean keyFound = false;

            for (int j = 0; j < currentCount; j++) {
                if (currentKeys[j] == key) {
                    keyFound = true;
                    break;
                }
            }

            if (!keyFound) {
                releaseKey(key);
            }
        }

        // Press new keys
        for (int i = 0; i < currentCount; i++) {
            int key = currentKeys[i];
            boolean keyFound = false;

            for (int j = 0; j < pressedCount; j++) {
                if (pressedKeys[j] == key) {
                    keyFound = true;
                    break;
                }
            }

            if (!keyFound) {
                pressKey(key);
            }
        }

        // Make current pressed
        if (currentCount > 0)
            System.arraycopy(currentKeys, 0, pressedKeys, 0, currentCount);

        pressedCount = currentCount;
    }

    private void scaleLayout() {
        // Scaling starts from a fresh copy of the base layout on every measure, so repeated
        // measures never compound the factors.
        layout = new ZxKeyboardLayout(baseLayout);

        // Calculate scale factors
        float widthScale = (float)getMeasuredWidth() / layout.intrinsicWidth;
        // Example: intrinsicWidth 400 with a measured width of 800 gives widthScale 2, so a
        // keyWidth of 30 becomes 60. Fonts follow the height scale only.
        float heightScale = (float)getMeasuredHeight() / layout.intrinsicHeight;

        layout.marginLeft *= widthScale;
        layout.marginTop *= heightScale;
        layout.keyWidth *= widthScale;
        layout.keyHeight *= heightScale;

        layout.labelFontSize *= heightScale;
        layout.labelFontSize2 *= heightScale;
        layout.keywordFontSize *= heightScale;
        layout.symbolFontSize *= heightScale;
        layout.symbolFontSize2 *= heightScale;

        int top = layout.marginTop;
        for (ZxKeyboardLayout.KeyboardRow row : layout.rows) {
            row.keySpacing *= widthScale;
            row.marginTop *= heightScale;
            top += row.marginTop;

            float left = layout.marginLeft;
            for (ZxKeyboardLayout.Key key : row.keys) {
                // A zero width or spacing in the layout means the layout-wide key width or the
                // row's spacing applies. Positions accumulate left to right as spacing, then
                // width, for each key.
                key.width = key.width != 0 ? (int) (key.width * widthScale) : layout.keyWidth;
                key.spacing = key.spacing != 0 ? key.spacing * widthScale : row.keySpacing;
                key.left = (int)(left + key.spacing);
                key.top = top;
                key.height = layout.keyHeight;
                left = left + key.spacing + key.width;
            }

            // Rows stack down by keyHeight plus each row's own top margin; onDraw repeats this
            // same walk with canvas translations.
            top += layout.keyHeight;
        }

        // Called only after every key has its final position and size.
        layout.onLayoutComplete(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Called from the constructor, setBackgrounds and configuration changes. It resets layout to
     * the unscaled base, so the view relies on the next measure to rescale it.
     */
    private void loadLayout() {
        Resources resources = getContext().getResources();

        int layoutId;
        boolean isPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            layoutId = R.raw.keyboard_portait;
            if (portraitBackground != null)
                setBackgroundDrawable(portraitBackground);
            else
                setBackgroundDrawable(resources.getDrawable(R.drawable.keyboard_backgnd_portrait));
        } else {
            layoutId = R.raw.keyboard_landscape;
            if (landscapeBackground != null)
                setBackgroundDrawable(landscapeBackground);
            else
                setBackgroundDrawable(resources.getDrawable(R.drawable.keyboard_bkgnd_landscape));
        }

        // These casts need the key drawables to be nine-patch resources.
        keyBackground = (NinePatchDrawable)resources.getDrawable(R.drawable.key);
        keyDownBackground = (NinePatchDrawable)resources.getDrawable(R.drawable.key_down);

        try (InputStream is = resources.openRawResource(layoutId)) {
            baseLayout = ZxKeyboardLayout.fromXmlInputStream(is);
            layout = baseLayout;
        } catch (IOException e) {
            Log.e("ZxKeyboardView", "Error loading keyboard layout", e);
        }
    }

    public void releaseAllKeys() {
        for (int i = 0; i < pressedCount; i++) {
            int key = pressedKeys[i];

            // Cleared here because, in sticky mode, releaseKey returns early for shift keys and
            // would leave the flag set.
            layout.allKeys.get(key).shifted = false;
            releaseKey(key);
        }

        pressedCount = 0;
        // Held flags are cleared only after the loop, so releaseKey still sees the hold state from
        // the last pointer update.
        capsShiftHeld = false;
        symbolShiftHeld = false;
    }

    private void pressKey(int keyIndex) {
        if (playKeyClickSound) {
            if (audioManager == null)
                audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);

            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        }

        ZxKeyboardLayout.Key key = layout.allKeys.get(keyIndex);

        // In sticky mode, a tap on an already latched shift key unlatches it and reports a release
        // instead of a press. The codes -96 and -95 identify the two shift keys.
        if (stickyShiftKeys) {
            if (key.virtualKeyCode == -96) { // caps shift
                capsShiftLatched = !capsShiftLatched;

                if (!capsShiftLatched) {
                    invalidateKey(key);
                    keyboardActionListener.onKeyReleased(key);
                    return;
                }
            } else if (key.virtualKeyCode == -95) { // symbol shift
                symbolShiftLatched = !symbolShiftLatched;

                if (!symbolShiftLatched) {
                    invalidateKey(key);
                    keyboardActionListener.onKeyReleased(key);
                    return;
                }
            }
        }

        key.shifted = true;
        invalidateKey(key);
        keyboardActionListener.onKeyPressed(key);
    }

    private void releaseKey(int keyIndex) {
        ZxKeyboardLayout.Key key = layout.allKeys.get(keyIndex);

        // Lifting a shift key keeps its latch. Only when both are latched does releasing either
        // one clear both and report both released.
        if (stickyShiftKeys) {
            // caps shift or symbol shift
            if (key.virtualKeyCode == -96 || key.virtualKeyCode == -95) {
                if (capsShiftLatched && symbolShiftLatched) {
                    capsShiftLatched = symbolShiftLatched = false;

                    invalidateKey(layout.capsShiftKey);
                    invalidateKey(layout.symbolShiftKey);

                    keyboardActionListener.onKeyReleased(layout.capsShiftKey);
                    keyboardActionListener.onKeyReleased(layout.symbolShiftKey);
                }

                return;
            }

            // Releasing any other key ends each latch whose shift key is not being held. The shift
            // releases are reported before this key's own release.
            if (capsShiftLatched && !capsShiftHeld) {
                capsShiftLatched = false;
                invalidateKey(layout.capsShiftKey);
                keyboardActionListener.onKeyReleased(layout.capsShiftKey);
            }

            if (symbolShiftLatched && !symbolShiftHeld) {
                symbolShiftLatched = false;
                invalidateKey(layout.symbolShiftKey);
                keyboardActionListener.onKeyReleased(layout.symbolShiftKey);
            }
        }

        key.shifted = false;
        invalidateKey(key);
        keyboardActionListener.onKeyReleased(key);
    }

    /**
     * Drops both latches without notifying the listener, then redraws the whole view.
     */
    public void releaseModifiers() {
        if (capsShiftLatched || symbolShiftLatched) {
            capsShiftLatched = symbolShiftLatched = false;
            invalidate();
        }
    }

    /**
     * Takes candidates from the layout's nearest-key lookup. The first candidate that contains the
     * point wins; otherwise the one with the smallest squared distance is chosen. Returns -1 only
     * when there are no candidates.
     */
    public int findKeyAt(int x, int y) {
        int[] keys = layout.getNearestKeys(x, y);
        int minDistance = Integer.MAX_VALUE;
        int keySquareDistance;
        int bestKey = -1;

        for (int i = 0, count = keys.length; i < count; i++) {
            ZxKeyboardLayout.Key key = layout.allKeys.get(keys[i]);
            if (key.containsPoint(x, y))
                return keys[i];

            keySquareDistance = key.squaredDistanceTo(x, y);
            if (keySquareDistance < minDistance) {
                minDistance = keySquareDistance;
                bestKey = keys[i];
            }
        }

        return bestKey;
    }

    public void setBackgrounds(Drawable portraitBackground, Drawable landscapeBackground) {
        this.portraitBackground = portraitBackground;
        this.landscapeBackground = landscapeBackground;

        loadLayout();
    }

    /**
     * Only the view alpha changes; the flag is stored, and touch handling does not read it.
     */
    public void setDimmed(boolean dimmed, float dimAlpha) {
        this.dimmed = dimmed;
        setAlpha(dimmed ? dimAlpha : 1.0f);
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        loadLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Tablets count as landscape here, which selects the short keywords and the centred symbol
        // position.
        boolean isLandscape = !isPortrait || getResources().getBoolean(R.bool.isTabletIdiom);

        keyBackground.getPadding(padding);

        int yOffset = layout.keyHeight;
        int keyWidth = layout.keyWidth;
        int keyHeight = layout.keyHeight;

        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextSize(layout.labelFontSize);
        // Label positions are measured from a sample capital so they stay the same for every key:
        // the label's top meets the top padding.
        labelPaint.getTextBounds("Q", 0, 1, textBounds);

        labelPoint.set(padding.left, padding.top + -textBounds.top);
        labelBounds.set(textBounds);

        labelPaint.setTypeface(Typeface.DEFAULT);
        labelPaint.setTextSize(layout.keywordFontSize);
        labelPaint.getTextBounds("Q", 0, 1, textBounds);
        // The keyword baseline sits at the bottom-right inside the padding, lifted by any descent
        // the sample glyph has.
        keywordPoint.set(keyWidth - padding.right, keyHeight - padding.bottom - textBounds.bottom);

        if (isLandscape) {
            labelPaint.setTextSize(layout.symbolFontSize);
            labelPaint.getTextBounds("M", 0, 1, textBounds);
            // In landscape the symbol is centred vertically on the main label line, using half the
            // difference between the label and symbol heights.
            symbolPoint.set(keywordPoint.x, padding.top + -textBounds.top + (labelBounds.height() - textBounds.height()) / 2);
        } else {
            // In portrait textBounds still holds the keyword glyph, so the symbol baseline sits
            // 1.5 keyword heights above the keyword baseline.
            symbolPoint.set(keywordPoint.x, keywordPoint.y - (int)(textBounds.height() * 1.5));
        }

        labelPaint.setTextSize(layout.symbolFontSize2);
        labelPaint.getTextBounds("(", 0, 1, textBounds);
        symbolAltPoint.set(keyWidth / 2, keyHeight - padding.bottom - textBounds.bottom);

        canvas.translate(layout.marginLeft, layout.marginTop);

        for (ZxKeyboardLayout.KeyboardRow row : layout.rows) {
            canvas.translate(0, row.marginTop);
            // Saving per row resets the horizontal offset at the next row, while the vertical
            // translations keep adding up.
            canvas.save();

            for (ZxKeyboardLayout.Key key : row.keys) {
                canvas.translate(key.spacing, 0);
                drawKey(canvas, key, yOffset, isLandscape);
                canvas.translate(key.width, 0);
            }

            canvas.restore();
            canvas.translate(0, yOffset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = computeWidth(widthMeasureSpec);
        // Width is taken from the spec whatever its mode. Height keeps the intrinsic aspect ratio,
        // for example 400x200 at width 1080 gives 540, with integer truncation.
        int height = computeHeight(width, heightMeasureSpec);

        setMeasuredDimension(width, height);
        // Must come after setMeasuredDimension because scaleLayout reads the measured size.
        scaleLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                updatePointers(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A final up or a cancel releases every tracked key at once instead of comparing
                // pointer sets.
                releaseAllKeys();
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                updatePointers(event);
                return true;

            // The handled actions always return true, so the view keeps receiving the rest of the
            // gesture.
            default:
                return super.onTouchEvent(event);
        }
    }

    private void invalidateKey(ZxKeyboardLayout.Key key) {
        // Uses the scaled rectangle stored by scaleLayout, which matches where onDraw places the
        // key.
        invalidate(key.left, key.top, key.left + key.width, key.top + key.height);
    }

    private int computeHeight(int width, int heightMeasureSpec) {
        // heightMeasureSpec is ignored; the height follows the width alone.
        return width * layout.intrinsicHeight / layout.intrinsicWidth;
    }

    private int computeWidth(int widthMeasureSpec) {
        return MeasureSpec.getSize(widthMeasureSpec);
    }

    public KeyboardActionListener getKeyboardActionListener() {
        return keyboardActionListener;
    }

    public ZxKeyboardLayout getKeyboardLayout() {
        return layout;
    }

    public void setKeyboardActionListener(KeyboardActionListener keyboardActionListener) {
        this.keyboardActionListener = keyboardActionListener;
    }

    public void setPlayKeyClickSound(boolean playKeyClickSound) {
        this.playKeyClickSound = playKeyClickSound;
    }

    public void setStickyShiftKeys(boolean stickyShiftKeys) {
        this.stickyShiftKeys = stickyShiftKeys;
    }

    /**
     * A listener must be set before touches arrive, because pressKey and releaseKey call it
     * without checking. In sticky mode it can get a release for a shift key that no finger is
     * touching.
     */
    public interface KeyboardActionListener {
        void onKeyPressed(ZxKeyboardLayout.Key key);
        void onKeyReleased(ZxKeyboardLayout.Key key);
    }
}
