package app.permissions;

import android.os.Bundle;
import android.os.IBinder;

/*
@ Wraps some APIs for setting/retrieving values from a bundle.
*/

public final class BundleCompat {
    // Get an IBinder value from a bundle.
    public static IBinder getBinder(Bundle bundle, String key) {
        // Returns null when the key is absent or holds no binder.
        return bundle.getBinder(key);
    }

    // Put a binder into a bundle.
    public static void putBinder(Bundle bundle, String key, IBinder value) {
        bundle.putBinder(key, value);
    }
}
