/*
 * Declares a media browser type whose native getters return an optional extras bundle and a
 * non-null session token, but class initialization throws first.
 */
package android.media.browse;

import android.annotation.NonNull;
import android.annotation.Nullable;
import android.media.session.MediaSession;
import android.os.Bundle;

public final class MediaBrowser {
    // Initializing this class always fails.
    static {
        // The if (true) wrapper is needed because Java rejects a static initializer that cannot
        // complete normally.
        if (true) {
            throw new NoClassDefFoundError();
        }
    }

    @Nullable
    public native Bundle getExtras();

    @NonNull
    public native MediaSession.Token getSessionToken();

}
