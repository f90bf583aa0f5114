package app.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Helper for requesting runtime permissions.
 * <p/>
 * On Android 6.0 and later this calls Activity.requestPermissions. On earlier
 * versions, an activity implementing PermissionResultCallback has its
 * onRequestPermissionsResult method called on the main thread with the
 * current grant state of each permission.
 */
public class PermissionHelper {
    private static PermissionInterceptor pendingInterceptor;

    // Called when the activity wants to request runtime permission from the user.
    public static void requestAppPermissions(final Activity activity,
                                             final String[] permissions,
                                             final int requestCode) {
        // An interceptor returning true ends the request: no listener call, no system prompt and
        // no posted result.
        if (pendingInterceptor != null && pendingInterceptor.intercept(activity, permissions, requestCode)) {
            return;
        }
        // Below 6.0, an activity that does not implement PermissionResultCallback receives no
        // result at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The listener learns the request code before the system prompt is requested.
            if (activity instanceof RequestCodeListener) {
                ((RequestCodeListener) activity).onPermissionRequested(requestCode);
            }
            activity.requestPermissions(permissions, requestCode);
        } else if (activity instanceof PermissionResultCallback) {
            // Before 6.0 there are no runtime permissions, so report the current
            // grant state of each permission to the activity directly.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int[] grantResults = new int[permissions.length];
                    PackageManager packageManager = activity.getPackageManager();
                    String packageName = activity.getPackageName();

                    final int permissionCount = permissions.length;
                    for (int i = 0; i < permissionCount; i++) {
                        // Each entry is PERMISSION_GRANTED or PERMISSION_DENIED, in the same order
                        // as permissions.
                        grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
                    }
                    ((PermissionResultCallback) activity).onRequestPermissionsResult(requestCode,
                            permissions, grantResults);
                }
            });
        }
    }

    // Gets the chance to handle a permission request before the activity makes it.
    public interface PermissionInterceptor {
        boolean intercept(
                Activity activity,
                String[] permissions,
                int requestCode);
    }

    // Receives the request code just before the permissions are requested.
    public interface RequestCodeListener {
        void onPermissionRequested(int requestCode);
    }

    // Receives the results of a permission request.
    public interface PermissionResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
