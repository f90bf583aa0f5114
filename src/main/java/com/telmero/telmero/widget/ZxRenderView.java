/*
 * Connects Android input and an OpenGL ES 2 surface to a native emulator core reached through
 * CZxCoreFacade. Key events first go through the joystick tables chosen by the connection flags
 * set from outside, and fall back to keyboard codes if no joystick table claims them. Joystick
 * motion is reduced to stick values and bit masks. Every joystick change ends in
 * sendJoystickState, which merges the shared state fields and pushes one whole snapshot to the
 * core. Touches and IME text are queued to the core as they arrive. Drawing happens on the GL
 * thread, only after requestFrame marks a frame as wanted or while the core is not running.
 */
package com.telmero.telmero.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.telmero.telmero.swig.CZxCoreFacade;
import com.telmero.telmero.swig.GFEdgeInsets;
import com.telmero.telmero.swig.ZxTouchEventType;
import com.telmero.telmero.system.App;

import app.model.SettingsStore;

import app.loader.InputDeviceUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Input handlers run on the UI thread and renderer callbacks on GLSurfaceView's own thread;
 * canRender is the only field accessed through synchronized methods.
 */
public class ZxRenderView extends GLSurfaceView
{
    /**
     * Fetched once in initView from the App instance; every input and render path calls into it.
     */
    private CZxCoreFacade coreFacade;
    /**
     * Set by requestFrame on the caller's thread and cleared by onDrawFrame on the GL thread,
     * hence the synchronized accessors.
     */
    private boolean       canRender = false;
    /**
     * Read only in onSurfaceCreated, so a new value takes effect the next time the GL surface is
     * created.
     */
    private int           displayOffset = 0;
    /**
     * When false, every key goes straight to keyCodeMap and the IME gets this view's own input
     * connection.
     */
    private boolean       joystickConnected = false;
    private boolean       usingSystemKeyboard = false;
    /**
     * Enables the press/release key tables in onKeyDown and onKeyUp; they are checked before the
     * gametelConnected table.
     */
    private boolean       iCadeConnected = false;
    private boolean       gametelConnected = false;
    /**
     * Direction bits 1, 2, 4, 8, stored as table values shifted right by 24; for example
     * 0x08000000 >> 24 = 8.
     */
    private short modifierState = 0;
    /**
     * Button bits from the key tables, 1 to 8 and 256 to 2048; each bit is set on press and
     * cleared on release of its key.
     */
    private int buttonState = 0;
    /**
     * OR'd with modifierState and axisDirections into the direction argument of setJoystickState;
     * cleared by resetState.
     */
    private short dpadState = 0;
    /**
     * OR'd with buttonState and motionButtons into the button argument of setJoystickState.
     */
    private int extraState = 0;
    /**
     * Per axis, sendJoystickState sends whichever of sensorX and stickX has the larger magnitude,
     * so a zero here leaves the stick value in charge.
     */
    private float sensorX = 0;
    private float sensorY = 0;
    /**
     * Rebuilt from scratch by each processMotion call, using the same 1/2/4/8 direction layout as
     * modifierState.
     */
    private short axisDirections = 0;
    /**
     * Button bits rebuilt from scratch by each processMotion call from the non-stick axes.
     */
    private int motionButtons = 0;
    /**
     * Last raw stick values in -1..1 from processMotion; zeroed at the start of every motion
     * event.
     */
    private float stickX = 0;
    private float stickY = 0;

    /**
     * SparseIntArray.get returns 0 for an absent key, so 0 means unmapped and no table may map a
     * key to 0.
     */
    private static final int ZX_KEY_UNKNOWN    = 0;

    /**
     * Axis id to group number; the group picks the branch in processMotion's switch, so every
     * value must be 1, 2, 4, 8, 16 or 32.
     */
    private static SparseIntArray axisKeyMap    = new SparseIntArray();
    private static SparseIntArray keyButtonMap;
    private static SparseIntArray keyCodeMap;
    private static SparseIntArray dpadKeyMap;
    private static SparseIntArray hatPressMap;
    private static SparseIntArray hatReleaseMap;
    private static SparseIntArray gamepadAxisMap;
    private static SparseIntArray gamepadButtonMap;

    /**
     * Tables are shared by all instances and not changed after this block; in the joystick tables
     * a value at or above 0x01000000 is a direction bit (see isModifierKey), a smaller positive
     * value a button bit, and -1 a key that is swallowed.
     */
    static
    {
        // Joystick axis -> axis group handled in processMotion()
        axisKeyMap.put(MotionEvent.AXIS_X, 2);
        // Hat and stick X share group 2; the hat axis has the higher constant, so SparseIntArray's
        // ascending iteration in processMotion writes its value last when both are active.
        axisKeyMap.put(MotionEvent.AXIS_HAT_X, 2);

        axisKeyMap.put(MotionEvent.AXIS_Y, 1);
        axisKeyMap.put(MotionEvent.AXIS_HAT_Y, 1);

        // Group 8 sets bit 0x40 or 0x80 and group 4 sets 0x10 or 0x20, depending on which side of
        // centre the axis sits.
        axisKeyMap.put(MotionEvent.AXIS_Z, 8);
        axisKeyMap.put(MotionEvent.AXIS_RZ, 4);

        // Triggers
        axisKeyMap.put(MotionEvent.AXIS_LTRIGGER, 16);
        // Brake and gas alias the triggers, so either axis past 0.25 sets the same bit 0x400 or
        // 0x800.
        axisKeyMap.put(MotionEvent.AXIS_BRAKE, 16);

        axisKeyMap.put(MotionEvent.AXIS_RTRIGGER, 32);
        axisKeyMap.put(MotionEvent.AXIS_GAS, 32);

        // Joystick key code -> direction (from 0x01000000 up) or button bits, -1 = ignored
        keyButtonMap = new SparseIntArray();

        // Right, left, down and up shift down by 24 to 1, 2, 4 and 8, matching the axisDirections
        // bits from processMotion.
        keyButtonMap.put( KeyEvent.KEYCODE_DPAD_RIGHT,        0x01000000);
        keyButtonMap.put( KeyEvent.KEYCODE_DPAD_LEFT,         0x02000000);
        keyButtonMap.put( KeyEvent.KEYCODE_DPAD_DOWN,         0x04000000);
        keyButtonMap.put( KeyEvent.KEYCODE_DPAD_UP,           0x08000000);

        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_A,          1);
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_B,          2);
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_Y,          8);
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_X,          4);

        // L2 and R2 use 0x400 and 0x800, the same bits processMotion sets for the trigger axes, so
        // key and analog triggers report alike.
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_L1,         256);
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_R1,         512);
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_L2,         1024);
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_R2,         2048);

        // Kept as -1 so onKeyDown and onKeyUp swallow these keys instead of letting them reach
        // keyCodeMap or default handling.
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_THUMBL,     -1);
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_THUMBR,     -1);
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_START,      -1);
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_SELECT,     -1);

        // Extra fire keys alias face buttons: centre, Z and TAB all set bit 1 and C sets bit 2.
        keyButtonMap.put( KeyEvent.KEYCODE_DPAD_CENTER,       1);
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_C,          2);
        keyButtonMap.put( KeyEvent.KEYCODE_BUTTON_Z,          1);
        // TAB is also in keyCodeMap; with a joystick connected this entry wins because the
        // joystick tables are checked first.
        keyButtonMap.put( KeyEvent.KEYCODE_TAB,               1);

        // Function keys repeat the face and shoulder bits: F1 to F7 give 2, 8, 4, 256, 512, 1024
        // and 2048.
        keyButtonMap.put( KeyEvent.KEYCODE_F1,                2);
        keyButtonMap.put( KeyEvent.KEYCODE_F2,                8);
        keyButtonMap.put( KeyEvent.KEYCODE_F3,                4);
        keyButtonMap.put( KeyEvent.KEYCODE_F4,                256);
        keyButtonMap.put( KeyEvent.KEYCODE_F5,                512);
        keyButtonMap.put( KeyEvent.KEYCODE_F6,                1024);
        keyButtonMap.put( KeyEvent.KEYCODE_F7,                2048);

        // Android key code -> emulator key code, -1 = ignored
        keyCodeMap = new SparseIntArray();

        // Number row
        keyCodeMap.put( KeyEvent.KEYCODE_1,                   2);
        // Values go to setKeyState as short, with 1 for press and 0 for release; their meaning is
        // defined by the core.
        keyCodeMap.put( KeyEvent.KEYCODE_2,                   3);
        keyCodeMap.put( KeyEvent.KEYCODE_3,                   4);
        keyCodeMap.put( KeyEvent.KEYCODE_4,                   5);
        keyCodeMap.put( KeyEvent.KEYCODE_5,                   6);
        keyCodeMap.put( KeyEvent.KEYCODE_6,                   7);
        keyCodeMap.put( KeyEvent.KEYCODE_7,                   8);
        keyCodeMap.put( KeyEvent.KEYCODE_8,                   9);
        keyCodeMap.put( KeyEvent.KEYCODE_9,                   10);
        keyCodeMap.put( KeyEvent.KEYCODE_0,                   11);

        // Letters
        keyCodeMap.put( KeyEvent.KEYCODE_Q,                   16);
        keyCodeMap.put( KeyEvent.KEYCODE_W,                   17);
        keyCodeMap.put( KeyEvent.KEYCODE_E,                   18);
        keyCodeMap.put( KeyEvent.KEYCODE_R,                   19);
        keyCodeMap.put( KeyEvent.KEYCODE_T,                   20);
        keyCodeMap.put( KeyEvent.KEYCODE_Y,                   21);
        keyCodeMap.put( KeyEvent.KEYCODE_U,                   22);
        keyCodeMap.put( KeyEvent.KEYCODE_I,                   23);
        keyCodeMap.put( KeyEvent.KEYCODE_O,                   24);
        keyCodeMap.put( KeyEvent.KEYCODE_P,                   25);
        keyCodeMap.put( KeyEvent.KEYCODE_A,                   30);
        keyCodeMap.put( KeyEvent.KEYCODE_S,                   31);
        keyCodeMap.put( KeyEvent.KEYCODE_D,                   32);
        keyCodeMap.put( KeyEvent.KEYCODE_F,                   33);
        keyCodeMap.put( KeyEvent.KEYCODE_G,                   34);
        keyCodeMap.put( KeyEvent.KEYCODE_H,                   35);
        keyCodeMap.put( KeyEvent.KEYCODE_J,                   36);
        keyCodeMap.put( KeyEvent.KEYCODE_K,                   37);
        keyCodeMap.put( KeyEvent.KEYCODE_L,                   38);
        // Lookup is by key code only, so listing Enter, shift and space among the letters has no
        // effect.
        keyCodeMap.put( KeyEvent.KEYCODE_ENTER,               28);
        keyCodeMap.put( KeyEvent.KEYCODE_SHIFT_LEFT,          42);
        keyCodeMap.put( KeyEvent.KEYCODE_Z,                   44);
        keyCodeMap.put( KeyEvent.KEYCODE_X,                   45);
        keyCodeMap.put( KeyEvent.KEYCODE_C,                   46);
        keyCodeMap.put( KeyEvent.KEYCODE_V,                   47);
        keyCodeMap.put( KeyEvent.KEYCODE_B,                   48);
        keyCodeMap.put( KeyEvent.KEYCODE_N,                   49);
        keyCodeMap.put( KeyEvent.KEYCODE_M,                   50);
        keyCodeMap.put( KeyEvent.KEYCODE_SHIFT_RIGHT,         54);
        keyCodeMap.put( KeyEvent.KEYCODE_SPACE,               57);

        // Other keys
        keyCodeMap.put( KeyEvent.KEYCODE_TAB,                 15);
        keyCodeMap.put( KeyEvent.KEYCODE_COMMA,               51);
        keyCodeMap.put( KeyEvent.KEYCODE_PERIOD,              52);
        keyCodeMap.put( KeyEvent.KEYCODE_SLASH,               53);
        keyCodeMap.put( KeyEvent.KEYCODE_MINUS,               12);
        keyCodeMap.put( KeyEvent.KEYCODE_EQUALS,              13);
        keyCodeMap.put( KeyEvent.KEYCODE_DEL,                 14);
        keyCodeMap.put( KeyEvent.KEYCODE_CAPS_LOCK,           58);
        keyCodeMap.put( KeyEvent.KEYCODE_LEFT_BRACKET,        26);
        keyCodeMap.put( KeyEvent.KEYCODE_RIGHT_BRACKET,       27);
        keyCodeMap.put( KeyEvent.KEYCODE_CTRL_LEFT,           29);
        keyCodeMap.put( KeyEvent.KEYCODE_SEMICOLON,           39);
        keyCodeMap.put( KeyEvent.KEYCODE_APOSTROPHE,          40);
        keyCodeMap.put( KeyEvent.KEYCODE_GRAVE,               41);
        keyCodeMap.put( KeyEvent.KEYCODE_BACKSLASH,           43);

        // Direction and navigation keys
        keyCodeMap.put( KeyEvent.KEYCODE_DPAD_UP,             -56);
        // Negative values other than -1 are still sent to setKeyState. With a joystick connected,
        // keyButtonMap takes the D-pad keys first, unless isOuyaController is true, since
        // gamepadButtonMap has no D-pad entries.
        keyCodeMap.put( KeyEvent.KEYCODE_DPAD_DOWN,           -48);
        keyCodeMap.put( KeyEvent.KEYCODE_DPAD_LEFT,           -53);
        keyCodeMap.put( KeyEvent.KEYCODE_DPAD_RIGHT,          -51);
        keyCodeMap.put( KeyEvent.KEYCODE_MOVE_HOME,           -57);
        keyCodeMap.put( KeyEvent.KEYCODE_PAGE_UP,             -55);
        keyCodeMap.put( KeyEvent.KEYCODE_MOVE_END,            -49);
        keyCodeMap.put( KeyEvent.KEYCODE_SCROLL_LOCK,         70);

        // Gametel key code -> direction or button bits
        dpadKeyMap = new SparseIntArray();

        // Used only when gametelConnected is set; uses the same direction bits as keyButtonMap.
        dpadKeyMap.put( KeyEvent.KEYCODE_DPAD_RIGHT,          0x01000000);
        dpadKeyMap.put( KeyEvent.KEYCODE_DPAD_LEFT,           0x02000000);
        dpadKeyMap.put( KeyEvent.KEYCODE_DPAD_DOWN,           0x04000000);
        dpadKeyMap.put( KeyEvent.KEYCODE_DPAD_UP,             0x08000000);
        // Fire buttons
        dpadKeyMap.put( KeyEvent.KEYCODE_DPAD_CENTER,         1);
        dpadKeyMap.put( KeyEvent.KEYCODE_BUTTON_Z,            1);
        // BACK counts as a button only while Alt is held; otherwise updateKeyState returns false
        // and the key falls through.
        dpadKeyMap.put( KeyEvent.KEYCODE_BACK,                2);
        dpadKeyMap.put( KeyEvent.KEYCODE_BUTTON_C,            2);
        dpadKeyMap.put( KeyEvent.KEYCODE_BUTTON_X,            8);
        dpadKeyMap.put( KeyEvent.KEYCODE_BUTTON_Y,            4);

        // iCade sends one key when a control is pressed and another when it is released
        hatPressMap = new SparseIntArray();
        hatReleaseMap = new SparseIntArray();

        // Each control has a press key here and a different release key in hatReleaseMap, e.g. W
        // sets up bit 8 and E clears it. The two tables share no key, so at most one lookup is
        // non-zero.
        hatPressMap.put( KeyEvent.KEYCODE_W,                  0x08000000);
        hatReleaseMap.put( KeyEvent.KEYCODE_E,                0x08000000);

        hatPressMap.put( KeyEvent.KEYCODE_X,                  0x04000000);
        hatReleaseMap.put( KeyEvent.KEYCODE_Z,                0x04000000);

        hatPressMap.put( KeyEvent.KEYCODE_A,                  0x02000000);
        hatReleaseMap.put( KeyEvent.KEYCODE_Q,                0x02000000);

        hatPressMap.put( KeyEvent.KEYCODE_D,                  0x01000000);
        hatReleaseMap.put( KeyEvent.KEYCODE_C,                0x01000000);

        hatPressMap.put( KeyEvent.KEYCODE_J,                  1);
        hatReleaseMap.put( KeyEvent.KEYCODE_N,                1);

        hatPressMap.put( KeyEvent.KEYCODE_H,                  2);
        hatReleaseMap.put( KeyEvent.KEYCODE_R,                2);

        hatPressMap.put( KeyEvent.KEYCODE_Y,                  4);
        hatReleaseMap.put( KeyEvent.KEYCODE_T,                4);

        hatPressMap.put( KeyEvent.KEYCODE_U,                  8);
        hatReleaseMap.put( KeyEvent.KEYCODE_F,                8);

        // The -1 pairs are swallowed on both the press and the release key without changing state.
        hatPressMap.put( KeyEvent.KEYCODE_I,                  -1);
        hatReleaseMap.put( KeyEvent.KEYCODE_M,                -1);

        hatPressMap.put( KeyEvent.KEYCODE_O,                  -1);
        hatReleaseMap.put( KeyEvent.KEYCODE_G,                -1);

        hatPressMap.put( KeyEvent.KEYCODE_K,                  -1);
        hatReleaseMap.put( KeyEvent.KEYCODE_P,                -1);

        hatPressMap.put( KeyEvent.KEYCODE_L,                  -1);
        hatReleaseMap.put( KeyEvent.KEYCODE_V,                -1);

        // OUYA controller axis -> axis group handled in processMotion()
        gamepadAxisMap = new SparseIntArray();

        // Right stick axes go to groups 8 and 4, and Z/RZ to the trigger groups 16 and 32, unlike
        // in axisKeyMap.
        gamepadAxisMap.put( MotionEvent.AXIS_X,                  2);
        gamepadAxisMap.put( MotionEvent.AXIS_Y,                  1);
        gamepadAxisMap.put( MotionEvent.AXIS_RX,                 8);
        gamepadAxisMap.put( MotionEvent.AXIS_RY,                 4);
        gamepadAxisMap.put( MotionEvent.AXIS_Z,                  16);
        gamepadAxisMap.put( MotionEvent.AXIS_RZ,                 32);

        // OUYA controller key code -> direction or button bits, -1 = ignored
        gamepadButtonMap = new SparseIntArray();

        // Face buttons A, X, C and B take bits 1, 2, 8 and 4 here, a different layout from
        // keyButtonMap.
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_A,         1);
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_X,         2);
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_C,         8);
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_B,         4);

        // Start, select, R2 and L2 carry direction bits, so on these controllers they drive right,
        // left, down and up (1, 2, 4, 8 after the shift).
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_START,     0x01000000);
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_SELECT,    0x02000000);
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_R2,        0x04000000);
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_L2,        0x08000000);

        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_Y,         256);
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_Z,         512);
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_MODE,      1024);
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_THUMBL,    2048);

        // Swallowed so they neither change state nor reach keyCodeMap.
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_L1,        -1);
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_R1,        -1);
        gamepadButtonMap.put( KeyEvent.KEYCODE_BUTTON_THUMBR,    -1);
    }

    /**
     * Layout-inflation constructor; all setup, including attaching the renderer, happens in
     * initView.
     */
    public ZxRenderView( Context context, AttributeSet set )
    {
        super(context, set);

        initView();
    }

    /**
     * Consumes joystick ACTION_MOVE events, since processMotion always returns true; other sources
     * and actions go to the default handler.
     */
    public boolean onGenericMotionEvent( MotionEvent event )
    {
        if( ( event.getSource() & InputDevice.SOURCE_JOYSTICK ) == InputDevice.SOURCE_JOYSTICK )
        {
            if( event.getAction() == MotionEvent.ACTION_MOVE )
            {
                if (processMotion(event))
                {
                    return true;
                }
            }
        }

        return super.onGenericMotionEvent(event);
    }

    /**
     * Looks keyCode up in dpadKeyMap, sets or clears the bit according to isPressed, and then
     * pushes the full state. Returns false for unmapped keys and for BACK without Alt, so
     * onKeyDown and onKeyUp try the next table.
     */
    private boolean updateKeyState( int keyCode, KeyEvent event, boolean isPressed )
    {
        int key = dpadKeyMap.get(keyCode);
        if( key != ZX_KEY_UNKNOWN )
        {
            // Special consideration for keycode back...
            if( ( keyCode == KeyEvent.KEYCODE_BACK ) && !event.isAltPressed() )
            {
                return false;
            }

            if( isModifierKey(key) )
            {
                // Example: DPAD_UP gives 0x08000000 >> 24 = 8 in modifierState; button values such
                // as 4 go to buttonState unshifted.
                int value = key >> 24;
                if( isPressed )
                {
                    modifierState |= value;
                }
                else
                {
                    modifierState &= ~value;
                }
            }
            else
            {
                if( isPressed )
                {
                    buttonState |= key;
                }
                else
                {
                    buttonState &= ~key;
                }
            }

            // Sent on both press and release so the core sees each change immediately.
            sendJoystickState();

            return true;
        }

        return false;
    }

    /**
     * Called only from onKeyDown: a press key sets its bit and a release key clears it, so the
     * state follows key-down events alone.
     */
    private boolean updateHatKey( int keyCode, KeyEvent event )
    {
        int hatPress = hatPressMap.get(keyCode);
        int hatRelease = hatReleaseMap.get(keyCode);
        // Because no key is in both tables, the OR equals whichever lookup is non-zero, and -1
        // stays -1.
        int hatMask = hatPress | hatRelease;
        if( hatMask != ZX_KEY_UNKNOWN )
        {
            // Keys mapped to -1 are consumed without effect
            if( hatMask == -1 )
            {
                return true;
            }

            if( hatPress != ZX_KEY_UNKNOWN )
            {
                if( isModifierKey(hatPress) )
                {
                    modifierState |= hatPress >> 24;
                }
                else
                {
                    buttonState |= hatPress;
                }
            }
            else
            {
                if( isModifierKey(hatRelease) )
                {
                    // A release key clears the same shifted bit its press key set; e.g. C clears
                    // right bit 1, which D set.
                    modifierState &= ~(hatRelease >> 24);
                }
                else
                {
                    buttonState &= ~hatRelease;
                }
            }

            sendJoystickState();

            return true;
        }

        return false;
    }

    /**
     * Rebuilds stick values and motion bits from this event alone, so an axis that stops reporting
     * also clears its bits. Axes for which getAxisValueIfActive returns null keep the zeros set
     * above.
     */
    private boolean processMotion( MotionEvent event )
    {
        InputDevice dev = event.getDevice();

        stickX = 0;
        stickY = 0;
        motionButtons = 0;
        axisDirections = 0;

        // Controllers for which isOuyaController is true use gamepadAxisMap, which changes which
        // axes feed each group.
        SparseIntArray axisMap = axisKeyMap;

        if( InputDeviceUtils.isOuyaController(event) )
        {
            axisMap = gamepadAxisMap;
        }

        // keyAt walks keys in ascending order, so in a shared group the later axis overwrites
        // stickX or stickY.
        for( int idx = 0, size = axisMap.size(); idx < size; ++idx )
        {
            int axis   = axisMap.keyAt(idx);
            Float d    = InputDeviceUtils.getAxisValueIfActive(dev,event,axis);
            if( d != null )
            {
                switch( axisMap.get(axis) )
                {
                    case 1:
                        stickY = d;
                        // 0.25 is a dead zone: for Y, -0.6 sets up bit 8, 0.6 sets down bit 4, and
                        // 0.1 only updates stickY.
                        if( d < -0.25f ) axisDirections |= 0x8;
                        else if( d > 0.25f ) axisDirections |= 0x4;
                        break;
                    case 2:
                        stickX = d;
                        if( d < -0.25f ) axisDirections |= 0x2;
                        else if( d > 0.25f ) axisDirections |= 0x1;
                        break;
                    case 4:
                        // The two halves of this axis map to bits 0x10 and 0x20; group 8 below
                        // does the same with 0x40 and 0x80.
                        if( d < -0.25f ) motionButtons |= 0x10;
                        else if( d > 0.25f ) motionButtons |= 0x20;
                        break;
                    case 8:
                        if( d < -0.25f ) motionButtons |= 0x40;
                        else if( d > 0.25f ) motionButtons |= 0x80;
                        break;
                    case 16:
                        // Triggers count only positive travel; 0x400 and 0x800 equal the L2 and R2
                        // key bits.
                        if( d > 0.25f ) motionButtons |= 0x400;
                        break;
                    case 32:
                        if( d > 0.25f ) motionButtons |= 0x800;
                        break;
                }
            }
        }

        // Pushes even when no mapped axis was active; the key state then goes out with zeroed
        // motion parts.
        sendJoystickState();

        return true;
    }

    /**
     * On API 26 and up, asks the framework to restore default focus in this view's hierarchy after
     * resuming.
     */
    public void onResume()
    {
        super.onResume();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            restoreDefaultFocus();
        }
    }

    /**
     * Values from 0x01000000 up are direction bits, kept shifted down by 24.
     */
    private boolean isModifierKey( int key )
    {
        // True for the four direction values 0x01000000 to 0x08000000; -1 and button bits fall
        // below the threshold.
        return (key >= 0x01000000);
    }

    /**
     * Scales an axis value of -1..1 by 128 for the core.
     */
    private static char toAxisByte(float value) {
        // Examples: 0.5 gives 64, and 1.0 gives 128, clamped to 127; -0.5 gives -64, which the
        // char cast stores as 0xFFC0, so negative values arrive in two's-complement form.
        float axis = value * 128.0f;
        if( axis > 127.0f) axis = 127.0f;
        else if( axis < -128.0f ) axis = 128.0f;
        return (char)axis;
    }

    /**
     * True for any key in either hat table, press and release keys alike. onKeyUp uses it to
     * swallow every hat key release, since updateHatKey already acted on the key-down.
     */
    private boolean isHatKeyDown( int keyCode )
    {
        int hatPress = hatPressMap.get(keyCode);
        int hatRelease = hatReleaseMap.get(keyCode);
        int hatMask = hatPress | hatRelease;

        return hatMask != 0;
    }

    /**
     * Merges every joystick source. Per axis it takes the larger magnitude of sensor and stick
     * (sensorX 0.2 with stickX -0.7 sends -0.7), ORs the direction bits from keys, dpadState and
     * axes, and ORs the button bits from keys, extraState and motion. Callers run it after each
     * change, so the core always receives the whole combined state.
     */
    private void sendJoystickState()
    {
        float x = (Math.abs(sensorX) > Math.abs(stickX)) ? sensorX : stickX;
        float y = (Math.abs(sensorY) > Math.abs(stickY)) ? sensorY : stickY;

        coreFacade.setJoystickState(
            toAxisByte(x),
            toAxisByte(y),
            (short)(modifierState | dpadState | axisDirections),
            buttonState | extraState | motionButtons );
    }

    // ----------------------------------------
    // View
    // ----------------------------------------

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Order: hat table, then the gametelConnected table, then the general joystick table. The
        // first table that claims the key ends handling; unclaimed keys fall to keyCodeMap below.
        if( joystickConnected )
        {
            if( iCadeConnected )
            {
                if( updateHatKey(keyCode,event) )
                {
                    return true;
                }
            }

            if( gametelConnected )
            {
                if( updateKeyState(keyCode,event,true) )
                {
                    return true;
                }
            }

            // On OUYA controller, just change button state
            int key = InputDeviceUtils.isOuyaController(event) ? gamepadButtonMap.get(keyCode) : keyButtonMap.get(keyCode);
            // -1 is swallowed; any other value sets a direction bit shifted into modifierState or
            // a button bit in buttonState.
            if( key != ZX_KEY_UNKNOWN )
            {
                // Keys mapped to -1 are consumed without effect
                if( key == -1 )
                {
                    return true;
                }

                if( isModifierKey(key) )
                {
                    modifierState |= key >> 24;
                }
                else
                {
                    buttonState |= key;
                }

                sendJoystickState();

                return true;
            }
        }

        // Keyboard path, also reached with a joystick connected for keys that no joystick table
        // claims.
        int key = keyCodeMap.get(keyCode);
        if( key != ZX_KEY_UNKNOWN )
        {
            // -1 entries are consumed without calling the core; any other value, negative ones
            // included, is sent as pressed.
            if(  key != -1 ) coreFacade.setKeyState((short)key, 1);
            return true;
        }

        // Unmapped keys get default View handling, so for example BACK without Alt still reaches
        // the framework.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // Mirrors onKeyDown but clears bits instead of setting them; hat keys are only swallowed
        // here, because each release has its own key-down.
        if( joystickConnected )
        {
            if( iCadeConnected && isHatKeyDown(keyCode) )
            {
                return true;
            }

            // Passing false makes updateKeyState clear the key's bit.
            if( gametelConnected &&  updateKeyState(keyCode,event,false) )
            {
                return true;
            }

            // On OUYA controller, just change button state
            int key = InputDeviceUtils.isOuyaController(event) ? gamepadButtonMap.get(keyCode) : keyButtonMap.get(keyCode);
            if( key != ZX_KEY_UNKNOWN )
            {
                // Keys mapped to -1 are consumed without effect
                if( key == -1 )
                {
                    return true;
                }

                if( isModifierKey(key) )
                {
                    modifierState &= ~(key >> 24);
                }
                else
                {
                    buttonState &= ~key;
                }

                sendJoystickState();

                return true;
            }
        }

        int key = keyCodeMap.get(keyCode);
        if( key != ZX_KEY_UNKNOWN )
        {
            // Sends release (0) for the same code onKeyDown sent as pressed.
            if( key != -1 ) coreFacade.setKeyState((short)key, 0);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection( EditorInfo outAttrs )
    {
        // Without a joystick, or while the system keyboard is used, the IME gets a
        // ZxInputConnection with TYPE_NULL and no extract UI, so typed text reaches the core's key
        // queue.
        if( ! joystickConnected || usingSystemKeyboard )
        {
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            outAttrs.inputType = InputType.TYPE_NULL;
            return new ZxInputConnection(this, false);
        }

        // Otherwise the default View input connection is used.
        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        // Always true, so the framework treats the view as a text editor and lets the soft
        // keyboard be shown for it.
        return true;
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        int action = event.getActionMasked();
        // The action index only matters for the down and up cases; MOVE walks every pointer.
        final int ptrIndex = event.getActionIndex();
        final int pid = event.getPointerId(ptrIndex);
        final int pnum = event.getPointerCount();
        // Y is flipped against getHeight() - 1: in a view 1080 pixels high, a touch at y 0 is sent
        // as 1079 and one at 1079 as 0.
        float height = getHeight()-1;
        switch( action )
        {
            case MotionEvent.ACTION_MOVE:
            {
                for( int i = 0; i < pnum; i++ )
                {
                    // A pointer whose newest historical sample equals its current position is
                    // skipped, so fingers that stay still in a multi-touch move send nothing.
                    int hsize = event.getHistorySize();
                    if( hsize > 0 )
                    {
                        float hpx = event.getHistoricalX(i, hsize-1);
                        float hpy = event.getHistoricalY(i, hsize-1);
                        if( ( hpx == event.getX(i) ) && ( hpy == event.getY(i) ) ) continue;
                    }
                    // Each move is queued with the pointer id rather than the index, so the core
                    // can follow a finger when indices shift.
                    coreFacade.queueTouchEvent( ZxTouchEventType.ZxTouchEvent_Move,
                            event.getPointerId(i) , event.getX(i) , height - event.getY(i) );
                }
            }
            return true;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // DOWN and POINTER_DOWN both queue a Down for the pointer that changed.
                coreFacade.queueTouchEvent( ZxTouchEventType.ZxTouchEvent_Down,
                        pid , event.getX(ptrIndex) , height - event.getY(ptrIndex) );
            }
            return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                coreFacade.queueTouchEvent( ZxTouchEventType.ZxTouchEvent_Up,
                        pid , event.getX(ptrIndex) , height - event.getY(ptrIndex) );
            }
            return true;
            case MotionEvent.ACTION_CANCEL:
            {
                // Cancels every pointer at once; the id and position are sent as zeros.
                coreFacade.queueTouchEvent( ZxTouchEventType.ZxTouchEvent_CancelAll,
                        0 , 0 , 0 );
            }
            return true;
        }

        // Other actions, such as hover or outside events, are reported as unhandled.
        return false;
    }

    /**
     * Clears every joystick field but does not call sendJoystickState, so the core keeps the old
     * state until the next joystick event pushes a new one.
     */
    public void resetState()
    {
        modifierState = 0;
        buttonState = 0;
        dpadState = 0;
        extraState = 0;
        sensorX = 0;
        sensorY = 0;
        axisDirections = 0;
        motionButtons = 0;
        stickX = 0;
        stickY = 0;
    }

    /**
     * Handed to the IME in keyboard mode; turns edits into characters on the core's key queue.
     */
    class ZxInputConnection extends BaseInputConnection
    {

        public ZxInputConnection( View targetView, boolean fullEditor )
        {
            super( targetView, fullEditor );
        }

        public boolean deleteSurroundingText( int beforeLength, int
                afterLength )
        {
            // Queues 0x7F once per call, whatever the lengths, then leaves the rest to the base
            // class.
            coreFacade.addUnicodeCharToKeyQueue(0x7F);
            return super.deleteSurroundingText( beforeLength, afterLength );
        }

        public boolean sendKeyEvent( KeyEvent event )
        {
            final int kcode = event.getKeyCode();
            // Only key-down and multiple actions queue characters; key-up events are ignored.
            int ucode = event.getUnicodeChar();

            if( event.getAction() == KeyEvent.ACTION_DOWN )
            {
                // DEL has no Unicode character, so it is given 0x7F to match
                // deleteSurroundingText; other keys without a character (0) are dropped.
                if( KeyEvent.KEYCODE_DEL == kcode ) ucode = 0x7f;
                if( ucode != 0 ) coreFacade.addUnicodeCharToKeyQueue(ucode);
            }
            else if( event.getAction() == KeyEvent.ACTION_MULTIPLE )
            {
                // A multiple-action event with KEYCODE_UNKNOWN carries a whole string, and each
                // char is queued in order.
                if( event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN )
                {
                    // IME (Keyboard app) sends string contained in
                    // multiple keys as one multiple event
                    for( char letter : event.getCharacters().toCharArray() )
                    {
                        coreFacade.addUnicodeCharToKeyQueue(letter);
                    }
                }
            }
            // Returns false for every event, whether or not characters were queued.
            return false;
        }
    }

    /**
     * Synchronized so the read in onDrawFrame on the GL thread sees the write made on the UI
     * thread.
     */
    public synchronized boolean getCanRender()
    {
        return canRender;
    }

    public synchronized void setCanRender( boolean newState )
    {
        canRender = newState;
    }

    /**
     * The flag is set before requestRender, so the GL thread finds it set when onDrawFrame runs.
     */
    public void requestFrame()
    {
        setCanRender(true);
        requestRender();
    }

    /**
     * Must be called before the surface is created to affect initRenderer.
     */
    public void setDisplayOffset( int value )
    {
        displayOffset = value;
    }

    /**
     * Called once from the constructor. GLSurfaceView requires the EGL version and config chooser
     * to be set before setRenderer, and setRenderMode after it.
     */
    private void initView()
    {
        // Focusable in touch mode so key events still reach this view on touch devices.
        setFocusableInTouchMode(true);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            setDefaultFocusHighlightEnabled(false);
        }

        coreFacade = App.getOrCreateInstance(getContext()).getCore();

        setEGLContextClientVersion(2);
        // false picks a config without a depth buffer.
        setEGLConfigChooser( false );
        setRenderer( new Renderer()
        {
            public void onDrawFrame( GL10 gl )
            {
                // Draws only when a frame was requested or the core is not running; other redraws,
                // such as those after a surface change, are skipped. The flag is cleared before
                // render, so a requestFrame made during render schedules another frame.
                if( getCanRender() || !coreFacade.isRunning() )
                {
                    setCanRender(false);
                    // Orientation is read on the GL thread at each draw, so a rotation shows on
                    // the next frame.
                    coreFacade.render(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                }
            }

            public void onSurfaceChanged( GL10 gl, int width, int height )
            {
                GFEdgeInsets insets = new GFEdgeInsets();
                // Passes a freshly constructed GFEdgeInsets along with the new size.
                coreFacade.onRenderTargetSizeChanged(width,height,insets);
            }

            public void onSurfaceCreated( GL10 gl, EGLConfig config )
            {
                // Priority 1 is one step below the default 0 on Android's scale, where larger
                // numbers mean lower priority.
                android.os.Process.setThreadPriority(1);
                SettingsStore settings = SettingsStore.getInstance(getContext());
                // Runs on every surface creation, so SettingsStore is read again whenever the
                // surface is recreated; booleans are passed as 1 or 0.
                coreFacade.initRenderer(displayOffset,
                        settings.isShowControls() ? 1 : 0,
                        settings.isPixelSmoothing() ? 1 : 0,
                        settings.isMimicTvScreen() ? 1 : 0,
                        settings.isBwTvMode() ? 1 : 0,
                        settings.isMaintainAspectRatio() ? 1 : 0,
                        1,
                        settings.getBorderSize(),
                        settings.getThumbpadSensitivity());
            }
        });
        // Frames are drawn only on requestRender or surface changes, not continuously.
        setRenderMode( RENDERMODE_WHEN_DIRTY );
    }

    /**
     * Read only in onCreateInputConnection, so it takes effect when the framework next asks for a
     * connection.
     */
    public void setUsingSystemKeyboard( boolean usingSystemKeyboard )
    {
        this.usingSystemKeyboard = usingSystemKeyboard;
    }

    public void setiCadeConnected( boolean iCadeConnected )
    {
        this.iCadeConnected = iCadeConnected;
    }

    public void setGametelConnected( boolean gametelConnected )
    {
        this.gametelConnected = gametelConnected;
    }

    /**
     * Checked on every key event and in onCreateInputConnection; false sends every key straight to
     * keyCodeMap.
     */
    public void setJoystickConnected( boolean joystickConnected )
    {
        this.joystickConnected = joystickConnected;
    }

}
