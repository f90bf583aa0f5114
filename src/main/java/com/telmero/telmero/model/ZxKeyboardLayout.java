/*
 * Parses a keyboard layout from XML with the Simple XML framework and supports hit testing on its
 * keys. After parsing, the @Commit callback onLoadedFromXml collects every row's keys into allKeys
 * and keeps the two shift keys. onLayoutComplete must then supply the pixel size; it builds a 10
 * by 5 grid in which each cell lists the indices of keys near it. getNearestKeys finds the cell
 * for a touch point. The copy constructors deep-copy rows and keys, then repeat the commit step.
 */
package com.telmero.telmero.model;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Persister;

@Root(name = "keyboardLayout")
public class ZxKeyboardLayout {
    private static final String TAG = "KeyboardLayout";

    /**
     * One keyboard row; its keys come from the "keys" list element and its spacing values come
     * from attributes.
     */
    @Root(name = "keyboardRow")
    public static class KeyboardRow {
        @ElementList(name = "keys")
        public ArrayList<Key> keys = new ArrayList<>();
        @Attribute(name = "marginTop")
        public int marginTop;
        @Attribute(name = "keySpacing")
        public float keySpacing;

        public KeyboardRow() {
        }

        /**
         * Deep copy: each key is cloned, so changing the copy's keys leaves the source row
         * untouched.
         */
        public KeyboardRow(KeyboardRow layout) {
            this.marginTop = layout.marginTop;
            this.keySpacing = layout.keySpacing;

            for (var key : layout.keys) {
                keys.add(new Key(key));
            }
        }
    }

    /**
     * Attributes without required=false must be present in the XML or reading fails; the transient
     * fields are not read from XML and start at their defaults.
     */
    @Root(name = "key")
    public static class Key {
        @Attribute(name = "label")
        public String label;
        @Attribute(name = "modeLabel", required = false)
        public String modeLabel;
        @Attribute(name = "shortModeLabel", required = false)
        public String shortModeLabel;
        @Attribute(name = "symLabel", required = false)
        public String symLabel;
        @Attribute(name = "zxk")
        public byte zxKeyCode;
        @Attribute(name = "vk")
        public byte virtualKeyCode;
        @Attribute(name = "kType")
        public KeyType keyType;
        @Attribute(name = "pType")
        public KeyPosition keyPosition;
        @Attribute(name = "spacing")
        public float spacing;
        @Attribute(name = "width")
        public int width;
        @Transient
        public int left;
        @Transient
        public int top;
        @Transient
        public int height;
        @Transient
        public boolean shifted;

        /**
         * A key takes x in [left, left+width) and y in [top, top+height). A LEFT_KEY also takes
         * any x left of its edge and a RIGHT_KEY any x right of it; for example, with left=10 and
         * width=20 a middle key takes 10..29, a left key any x up to 29, and a right key any x
         * from 10.
         */
        public boolean containsPoint(int x, int y) {
            boolean leftAligned = keyPosition == KeyPosition.LEFT_KEY;
            boolean rightAligned = keyPosition == KeyPosition.RIGHT_KEY;

            return (x >= left || leftAligned && x <= left + width)
                    && (x < left + width || rightAligned && x >= left)
                    && y >= top && y < top + height;
        }

        /**
         * Squared distance from the key's centre, found with integer halving: left=0 and width=21
         * give a centre x of 10.
         */
        public int squaredDistanceTo(int x, int y) {
            return (left + width / 2 - x) * (left + width / 2 - x)
                    + (top + height / 2 - y) * (top + height / 2 - y);
        }

        public Key() {
        }

        /**
         * Copies every field, including the layout-time position, size and shift state.
         */
        public Key(Key aKey) {
            this.label = aKey.label;
            this.modeLabel = aKey.modeLabel;
            this.shortModeLabel = aKey.shortModeLabel;
            this.symLabel = aKey.symLabel;
            this.zxKeyCode = aKey.zxKeyCode;
            this.virtualKeyCode = aKey.virtualKeyCode;
            this.keyType = aKey.keyType;
            this.keyPosition = aKey.keyPosition;
            this.spacing = aKey.spacing;
            this.left = aKey.left;
            this.top = aKey.top;
            this.width = aKey.width;
            this.height = aKey.height;
            this.shifted = aKey.shifted;
        }
    }

    public enum KeyPosition {
        MIDDLE_KEY,
        LEFT_KEY,
        RIGHT_KEY
    }

    public enum KeyType {
        REGULAR_KEY,
        NUMBER_KEY,
        ENTER,
        CAPS_SHIFT,
        SYMBOL_SHIFT,
        BREAK_SPACE
    }

    @ElementList(name = "rows")
    public ArrayList<KeyboardRow> rows = new ArrayList<>();

    @Transient
    public ArrayList<Key> allKeys = new ArrayList<>();

    @Transient
    public Key capsShiftKey;

    @Transient
    public Key symbolShiftKey;

    @Attribute(name = "width")
    public int intrinsicWidth;

    @Attribute(name = "height")
    public int intrinsicHeight;

    @Transient
    public int width;

    @Transient
    public int height;

    @Attribute(name = "marginLeft")
    public int marginLeft;

    @Attribute(name = "marginTop")
    public int marginTop;

    @Attribute(name = "keyWidth")
    public int keyWidth;

    @Attribute(name = "keyHeight")
    public int keyHeight;

    @Attribute(name = "labelFont")
    public float labelFontSize;

    @Attribute(name = "labelFont2")
    public float labelFontSize2;

    @Attribute(name = "symFont")
    public float symbolFontSize;

    @Attribute(name = "symFont2")
    public float symbolFontSize2;

    @Attribute(name = "keywordFont")
    public float keywordFontSize;

    /**
     * Copies sizes and fonts, deep-copies the rows and rebuilds allKeys and the shift keys from
     * the copied keys; the neighbour grid is not copied.
     */
    public ZxKeyboardLayout(ZxKeyboardLayout info) {
        this.intrinsicWidth = info.intrinsicWidth;
        this.intrinsicHeight = info.intrinsicHeight;
        this.width = info.width;
        this.height = info.height;
        this.marginLeft = info.marginLeft;
        this.marginTop = info.marginTop;
        this.keyWidth = info.keyWidth;
        this.keyHeight = info.keyHeight;
        this.labelFontSize = info.labelFontSize;
        this.labelFontSize2 = info.labelFontSize2;
        this.symbolFontSize = info.symbolFontSize;
        this.symbolFontSize2 = info.symbolFontSize2;
        this.keywordFontSize = info.keywordFontSize;

        for (var layout : info.rows) {
            rows.add(new KeyboardRow(layout));
        }

        onLoadedFromXml();
    }

    public ZxKeyboardLayout() {
    }

    /**
     * Proximity radius as a multiple of keyWidth; it is squared before comparison.
     */
    private static float SEARCH_DISTANCE = 1.8f;

    private int mProximityThreshold;
    private int mCellWidth;
    private int mCellHeight;
    /**
     * One array of key indices per grid cell, indexed row * GRID_WIDTH + column.
     */
    private int[][] mGridNeighbors;

    private static final int GRID_WIDTH = 10;
    private static final int GRID_HEIGHT = 5;
    private static final int GRID_SIZE = GRID_WIDTH * GRID_HEIGHT;

    /**
     * For each grid cell, collects the indices of keys whose centre lies within the squared
     * threshold of at least one of the cell's four corners. The indices buffer is reused and
     * trimmed into a right-sized array for each cell.
     */
    private void computeNearestNeighbors() {
        // Round-up so we don't have any pixels outside the grid
        mCellWidth = (width + GRID_WIDTH - 1) / GRID_WIDTH;
        mCellHeight = (height + GRID_HEIGHT - 1) / GRID_HEIGHT;
        mGridNeighbors = new int[GRID_SIZE][];
        int[] indices = new int[allKeys.size()];
        final int gridWidth = GRID_WIDTH * mCellWidth;
        final int gridHeight = GRID_HEIGHT * mCellHeight;
        for (int x = 0; x < gridWidth; x += mCellWidth) {
            for (int y = 0; y < gridHeight; y += mCellHeight) {
                int count = 0;
                for (int i = 0; i < allKeys.size(); i++) {
                    final Key key = allKeys.get(i);
                    if (key.squaredDistanceTo(x, y) < mProximityThreshold ||
                            key.squaredDistanceTo(x + mCellWidth - 1, y) < mProximityThreshold ||
                            key.squaredDistanceTo(x + mCellWidth - 1, y + mCellHeight - 1)
                                    < mProximityThreshold ||
                            key.squaredDistanceTo(x, y + mCellHeight - 1) < mProximityThreshold) {
                        indices[count++] = i;
                    }
                }
                int [] cell = new int[count];
                System.arraycopy(indices, 0, cell, 0, count);
                // Cell (x=200, y=100) with 100 by 100 cells lands at index 1 * 10 + 2 = 12.
                mGridNeighbors[(y / mCellHeight) * GRID_WIDTH + (x / mCellWidth)] = cell;
            }
        }
    }

    /**
     * Must run before getNearestKeys: it sets the pixel size used for bounds checks and builds the
     * grid. keyWidth 40 gives 72, squared to 5184.
     */
    public void onLayoutComplete(int width, int height) {
        this.width = width;
        this.height = height;

        mProximityThreshold = (int) (keyWidth * SEARCH_DISTANCE);
        mProximityThreshold = mProximityThreshold * mProximityThreshold; // Square it for comparison
        computeNearestNeighbors();
    }

    /**
     * Simple XML calls this after deserialising; keys are appended in row order, and a later key
     * with a shift code replaces an earlier one.
     */
    @Commit
    public void onLoadedFromXml() {
        for (var row : rows) {
            for (var key : row.keys) {
                allKeys.add(key);
                // -96 marks the caps shift key, -95 the symbol shift key
                if (key.virtualKeyCode == -96) {
                    capsShiftKey = key;
                } else if (key.virtualKeyCode == -95) {
                    symbolShiftKey = key;
                }
            }
        }
    }

    /**
     * Returns null when the stream cannot be parsed or a required attribute is missing; the
     * exception is only logged.
     */
    public static ZxKeyboardLayout fromXmlInputStream(InputStream inputStream)
    {
        ZxKeyboardLayout keyboardLayout = null;
        try
        {
            Persister serializer = new Persister();
            keyboardLayout = serializer.read(ZxKeyboardLayout.class, inputStream);
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Failed to load keyboard layout from XML file", ex);
        }
        return keyboardLayout;
    }

    /**
     * Points outside 0..width-1 by 0..height-1 get an empty array; inside, the cell index is
     * computed as in computeNearestNeighbors.
     */
    public int[] getNearestKeys(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) return new int[0];
        final int index = (y / mCellHeight) * GRID_WIDTH + (x / mCellWidth);
        // Returns the grid's own array, so callers that change it change the grid.
        if (index < GRID_SIZE) return mGridNeighbors[index];
        return new int[0];
    }
}
