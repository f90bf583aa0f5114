/*
 * A settings row that links or unlinks cloud storage. A click unlinks when linked, and otherwise
 * starts authorization. The hosting SettingsActivity later calls onActivityResume, where
 * finishAuth completes any pending link and the summary is refreshed to match the link state. It
 * must live inside a SettingsActivity, because the constructor casts its context to register for
 * resume callbacks.
 */
package com.telmero.telmero.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.telmero.telmero.R;
import com.telmero.telmero.SettingsActivity;
import com.telmero.telmero.system.App;

import app.cloud.CloudStorage;

public class DropboxPreference extends Preference implements SettingsActivity.OnActivityResumeListener {
    private final CloudStorage dropbox;

    public DropboxPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        dropbox = App.getOrCreateInstance(context).getStorage();
        ((SettingsActivity)getContext()).registerOnActivityResumeListener(this);
    }

    @Override
    protected void onClick() {
        if (dropbox.isLinked()) {
            dropbox.unlink();
            Toast.makeText(getContext(), R.string.dropbox_cloud_saves_disabled, Toast.LENGTH_SHORT).show();
            updateSummary();
            notifyChanged();
        } else {
            dropbox.startAuth(getContext());
        }
    }

    protected void updateSummary() {
        if (dropbox.isLinked()) {
            setSummary(R.string.pref_description_dropbox_linked);
        } else {
            setSummary(R.string.pref_description_dropbox);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        updateSummary();
    }

    @Override
    public void onActivityResume() {
        // Authorization runs outside this screen, so the resume that follows is where its outcome
        // is collected; a resume that completes no link only refreshes the summary.
        if (dropbox.finishAuth(getContext())) {
            Toast.makeText(getContext(), R.string.dropbox_cloud_saves_enabled, Toast.LENGTH_SHORT).show();
            notifyChanged();
        }
        updateSummary();
    }
}
