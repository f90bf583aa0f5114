/*
 * Stand-in for Google Play services' security-provider installer, called members only. There are
 * no Play services here; the JVM's own security provider stays in place.
 */
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {
    /**
     * Does nothing here, while the real call updates the security provider from Play services.
     */
    public static void installIfNeeded(Context context) {
    }
}
