/*
 * Sets the action bar title from the game data and, when its icon stream decodes, shows that icon
 * scaled from high density to the screen's density; an unreadable icon is only logged and the
 * title is still set.
 */
package app.loader;

import android.app.ActionBar;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;

import app.model.GameData;

import java.io.IOException;
import java.io.InputStream;

abstract public class ActionBarIcons
{

    private static final String TAG = "ActionBarIcons";

    public static void applyTo(ActionBar actionBar, GameData gameData)
    {
        actionBar.setTitle(gameData.getTitle());

        try (InputStream in = gameData.openIcon()) {
            Resources res = actionBar.getThemedContext().getResources();
            DisplayMetrics d = res.getDisplayMetrics();

            BitmapFactory.Options opt = new BitmapFactory.Options();
            int screen = d.densityDpi;
            // With inDensity at high density (240 dpi), the decoder scales by screen/240: a 480
            // dpi screen doubles the icon and a 160 dpi screen shrinks it to two thirds.
            opt.inTargetDensity = opt.inScreenDensity = screen;
            opt.inDensity = DisplayMetrics.DENSITY_HIGH; // Source
            // icon is
            // hdpi

            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
            // decodeStream returns null for data it cannot decode, so the action bar keeps its
            // existing icon.
            if (bitmap != null)
                actionBar.setIcon(new BitmapDrawable(res, bitmap));
        } catch (IOException e) {
            Log.d(TAG, "Failed to load icon for game data", e);
        }
    }
}
