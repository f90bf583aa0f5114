package app.loader;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.events.AppContextHolder;
import app.model.ScreenFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class InputDeviceUtils
{
    private static int[] buttonKeyCodes = {
            KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR
    };

    /**
     * Looks at a given axis on an input device and returns either null for
     * inactive or the value for active.
     */
    public static Float getAxisValueIfActive(InputDevice device, MotionEvent event, int axis)
    {
        InputDevice.MotionRange range = device.getMotionRange(axis);
        if (range == null)
            return null;

        float value = event.getAxisValue(axis);
        // Values inside the flat range count as resting. For example, 0.05 with a flat of 0.1
        // returns null.
        if (Math.abs(value) > range.getFlat())
            return value;
        return null;
    }

    /**
     * Detect connected controller(s) and return the appropriate ScreenFilter
     * mode.
     */
    public static ScreenFilter detectControllerType()
    {
        // A Gametel controller always yields Standard, ahead of every other check.
        if (GametelDetector.isGametelPresent(AppContextHolder.getAppContext().getContentResolver()))
            return ScreenFilter.Standard;

        List<Integer> deviceIds = getGameControllerIds();
        if (deviceIds.size() == 0)
            return ScreenFilter.None;


        // Asks about these keys across all input devices, not just the ids found above. Any single
        // key present gives Enhanced.
        boolean[] hasKeys = KeyCharacterMap.deviceHasKeys(new int[] {
                KeyEvent.KEYCODE_BUTTON_L2, // LT
                KeyEvent.KEYCODE_BUTTON_R2, // RT
                KeyEvent.KEYCODE_BUTTON_THUMBL, // LEFT STICK
                KeyEvent.KEYCODE_BUTTON_THUMBR // RIGHT STICK
        });

        for (boolean key : hasKeys) {
            if (key)
                return ScreenFilter.Enhanced;
        }

        int[] extraAxis = {
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, // LT/RT
                MotionEvent.AXIS_THROTTLE, MotionEvent.AXIS_BRAKE, // THROTTLE/BRAKE
                MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, // RIGHT STICK

        };

        // Without those keys, a trigger, throttle/brake or second-stick axis on any controller
        // still gives Enhanced. Otherwise the result is Standard.
        for (int deviceId : deviceIds) {
            for (InputDevice.MotionRange mr : InputDevice.getDevice(deviceId).getMotionRanges()) {
                int axis = mr.getAxis();
                for (int i = 0; i < extraAxis.length; i++) {
                    if (extraAxis[i] == axis)
                        return ScreenFilter.Enhanced;
                }
            }
        }

        return ScreenFilter.Standard;
    }

    /**
     * Returns a list of ids that support game controller buttons and axis.
     */
    public static List<Integer> getGameControllerIds()
    {
        List<Integer> gameControllerDeviceIds = new ArrayList<Integer>();
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();

            // Verify that the device has gamepad buttons, control sticks, or
            // both.
            if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                    || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
                // This device is a game controller. Store its device ID.
                if (!gameControllerDeviceIds.contains(deviceId))
                    gameControllerDeviceIds.add(deviceId);
            }
        }
        return gameControllerDeviceIds;
    }

    /**
     * Detect if the controller is an OUYA Game Controller.
     */
    public static boolean isOuyaController(InputEvent event)
    {
        // Events with no device attached are never treated as coming from an OUYA controller.
        InputDevice dev = event.getDevice();
        if (dev == null) return false;

        // Only an exact, case-sensitive name match counts.
        if (dev.getName().equals("OUYA Game Controller")) return true;
        dev.getName().equals("Broadcom Bluetooth HID");
        return false;
    }

}
