package app.loader;

import android.content.Context;
import android.provider.Settings;

abstract public class SamsungKeyboardCheck
{
    /**
     * Check if something other that the default Samsung Keyboard is used as the default input method.
     */
    public static boolean isNotSamsungKeyboard(Context context)
    {
        String inputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // Only a default input method whose package starts with com.samsung.android returns false.
        return inputMethod == null || !inputMethod.startsWith("com.samsung.android");
    }
}
