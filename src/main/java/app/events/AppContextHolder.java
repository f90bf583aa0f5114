/*
 * Keeps one process-wide application Context. The first init call stores it, later init calls are
 * ignored, and getAppContext returns null until init has run.
 */
package app.events;

import android.annotation.SuppressLint;
import android.content.Context;

public class AppContextHolder {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static synchronized void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public static synchronized Context getAppContext() {
        return appContext;
    }
}
