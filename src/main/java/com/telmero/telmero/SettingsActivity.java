/*
 * Hosts the preferences screen and relays its resume, activity-result and permission-result
 * callbacks to preferences that register for them. Preferences take request codes from
 * getNextRequestCode so their requests don't clash, and each listener must then check the code it
 * receives. Listeners are kept for the activity's whole life and are never removed.
 */
package com.telmero.telmero;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen. Its preferences may listen for the screen's resume, activity results and
 * permission results, and take request codes that are unique on the screen.
 */
public class SettingsActivity extends PreferenceActivity {
    public interface OnActivityResumeListener {
        void onActivityResume();
    }

    public interface OnActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnRequestPermissionsResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private final List<OnActivityResumeListener> resumeListeners = new ArrayList<>();
    private final List<OnActivityResultListener> resultListeners = new ArrayList<>();
    private final List<OnRequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    /**
     * Starts at 1 and only rises, e.g. three calls return 1, 2 and 3; a recreated activity starts
     * again at 1.
     */
    private int nextRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    public void registerOnActivityResumeListener(OnActivityResumeListener listener) {
        resumeListeners.add(listener);
    }

    public void registerOnActivityResultListener(OnActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void registerOnRequestPermissionsResultListener(OnRequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    public int getNextRequestCode() {
        return nextRequestCode++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every registered listener hears each resume, in registration order.
        for (OnActivityResumeListener listener : resumeListeners) {
            listener.onActivityResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (OnActivityResultListener listener : resultListeners) {
            // The first listener that returns true claims the result, and later listeners never
            // see it.
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to every listener and none can claim them, so each must filter by
        // request code.
        for (OnRequestPermissionsResultListener listener : permissionListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
