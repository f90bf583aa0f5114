/*
 * Stand-in for the Dropbox Android SDK's sign-in (com.dropbox.core.android.Auth), called members
 * only. No sign-in page can be shown here: a sign-in that the app starts is approved at once, for
 * the one account that this machine keeps.
 */
package com.dropbox.core.android;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;

public class Auth {
    private static DbxCredential approved;

    public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig config,
            Collection<String> scopes) {
        // All arguments are ignored and no sign-in page opens, whereas the SDK starts its sign-in
        // activity.
        approved = new DbxCredential("local-account");
    }

    /** The credential of the sign-in just approved, once; null when none was started. */
    public static DbxCredential getDbxCredential() {
        DbxCredential credential = approved;
        approved = null;
        return credential;
    }
}
