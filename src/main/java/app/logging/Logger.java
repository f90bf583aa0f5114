package app.logging;

import android.util.Log;

/**
 * Logs to Android's built-in logger when the matching level is enabled.
 * All levels are disabled.
 */
public class Logger {
    private boolean debugEnabled;
    private boolean errorEnabled;
    private boolean traceEnabled;
    private boolean infoEnabled;
    private boolean warnEnabled;
    private String tag;

    public Logger(Object context) {
        // The tag comes from the context's toString(), so context must not be null.
        tag = context.toString();
        // Every level starts disabled and nothing here enables one, so none of the methods below
        // reaches Log.
        debugEnabled = false;
        errorEnabled = false;
        traceEnabled = false;
        warnEnabled = false;
        infoEnabled = false;
    }

    // Emit a DEBUG message.
    public void debug(Object message) {
        if (isDebugEnabled()) {
            // The message is only turned into text inside the check, so a disabled level costs no
            // toString() call.
            Log.d(tag, message.toString());
        }
    }

    // Emit a DEBUG message and accompanying exception.
    public void debug(Object message, Throwable t) {
        if (isDebugEnabled()) {
            Log.d(tag, message.toString(), t);
        }
    }

    // Is DEBUG logging enabled?
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    // Emit an ERROR message.
    public void error(Object message) {
        if (isErrorEnabled()) {
            Log.e(tag, message.toString());
        }
    }

    // Emit an ERROR message and accompanying exception.
    public void error(Object message, Throwable t) {
        if (isErrorEnabled()) {
            Log.e(tag, message.toString(), t);
        }
    }

    // Check if ERROR logging is enabled.
    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    // Emit an INFO message.
    public void info(Object message) {
        if (isInfoEnabled()) {
            Log.i(tag, message.toString());
        }
    }

    // Check if INFO logging is enabled.
    public boolean isInfoEnabled() {
        return infoEnabled;
    }

    // Emit a WARNING message.
    public void warn(Object message) {
        if (isWarnEnabled()) {
            Log.w(tag, message.toString());
        }
    }

    // Emit a WARNING message and accompanying exception.
    public void warn(Object message, Throwable t) {
        if (isWarnEnabled()) {
            Log.w(tag, message.toString(), t);
        }
    }

    // Check if WARNING logging is enabled.
    public boolean isWarnEnabled() {
        return warnEnabled;
    }
}
