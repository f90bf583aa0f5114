/*
 * Decodes an image from the app's assets folder into a Bitmap, using the application context held
 * by AppContextHolder so callers need not pass a Context.
 */
package com.telmero.telmero.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.events.AppContextHolder;

import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapHelper {
    private final static String TAG = "BitmapHelper";

    public static Bitmap loadBitmap(String assetPath) {
        final Context context = AppContextHolder.getAppContext();
        try (InputStream is = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.e(TAG, String.format("Failed to load bitmap '%s' from the assets folder", assetPath));
            // An open or read failure is logged and yields null, so callers must handle a null
            // result.
            return null;
        }
    }
}
