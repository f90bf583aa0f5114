/*
 * Reports whether a particular game controller seems present, either as an input device whose
 * lowercased name contains the class's keyword, or as a default input method whose id starts with
 * its package prefix; the device scan runs first and short-circuits the settings lookup.
 */
package app.loader;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.InputDevice;

abstract public class GametelDetector
{

    private static boolean hasGametelInputMethod(ContentResolver resolver)
    {
        String inputMethod = Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD);
        return inputMethod != null && inputMethod.startsWith("com.fructel.gametel");
    }

    @SuppressLint("DefaultLocale")
    private static boolean hasGametelDevice()
    {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device.getName().toLowerCase().contains("gametel"))
                return true;
        }
        return false;
    }

    public static boolean isGametelPresent(ContentResolver resolver)
    {
        return hasGametelDevice() || hasGametelInputMethod(resolver);
    }
}
