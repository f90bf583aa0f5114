/*
 * Checks, requests and reads back the READ_EXTERNAL_STORAGE runtime permission. The requestCode
 * passed to requestStoragePermission is the one the activity's permission-result callback
 * receives.
 */
package app.events;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Storage Permissions
 */

public abstract class StoragePermissions {
    /**
     * onRequestPermissionsResult helper
     *
     * @param permissions  permissions to verify
     * @param grantResults grants
     * @return true if permission granted, false otherwise
     */
    public static boolean isStorageGranted(String[] permissions, int[] grantResults) {
        // Only the first READ_EXTERNAL_STORAGE entry decides the result, and empty arrays or
        // arrays without that permission give false.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    public static boolean hasStoragePermission(Context context) {
        return PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        activity.requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, requestCode);
    }
}
