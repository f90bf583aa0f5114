/*
 * A settings row for choosing the games folder. A click first checks that external storage is
 * mounted. Before Lollipop it then asks for storage permission if needed and opens
 * DirectoryChooserActivity; on later versions it opens the system document-tree picker. The
 * hosting SettingsActivity forwards activity and permission results back through the two listener
 * methods, which match them by request code. A chosen folder is persisted as this preference's
 * string, the summary is refreshed and a games-list reload is broadcast.
 */
package com.telmero.telmero.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.telmero.telmero.DirectoryChooserActivity;
import com.telmero.telmero.MessageDialogFragment;
import com.telmero.telmero.R;
import com.telmero.telmero.SettingsActivity;
import com.telmero.telmero.system.App;

import app.files.FolderUtils;
import app.files.StorageLocation;

import app.events.StoragePermissions;

public class PickFolderPreference extends Preference
        implements SettingsActivity.OnActivityResultListener,
        SettingsActivity.OnRequestPermissionsResultListener {
    private final App app;
    private final int directoryRequestCode;
    private final int permissionRequestCode;
    private final int documentTreeRequestCode;
    /**
     * Warning row that onCreateView inflates into the summary area; it is null until then, so
     * refreshSummary skips the visibility update before the view exists.
     */
    private View notAuthorizedView;

    public PickFolderPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        app = App.getInstance();
        SettingsActivity activity = (SettingsActivity) getContext();
        activity.registerOnActivityResultListener(this);
        activity.registerOnRequestPermissionsResultListener(this);
        // Codes are taken from the activity so this preference can recognise its own results among
        // the ones forwarded to it.
        directoryRequestCode = activity.getNextRequestCode();
        permissionRequestCode = activity.getNextRequestCode();
        documentTreeRequestCode = activity.getNextRequestCode();
    }

    private void refreshSummary() {
        // Falls back to the current user games folder path when nothing is persisted; only when
        // neither exists is the none string shown.
        String url = getPersistedString(app.getUserGamesFolder() != null ? app.getUserGamesFolder().getPath() : null);
        if (url != null) {
            setSummary(FolderUtils.fromString(url).getDisplayName());
        } else {
            setSummary(getContext().getResources().getText(R.string.none));
        }
        if (notAuthorizedView != null) {
            StorageLocation location = app.getUserGamesFolder();
            // The warning is hidden when either broad storage permission is granted or the folder
            // location itself reports that it is authorized.
            boolean hasPermission = StoragePermissions.hasStoragePermission(getContext()) || location.isAuthorized();
            notAuthorizedView.setVisibility(hasPermission ? View.GONE : View.VISIBLE);
        }
    }

    public void setDirectory() {
        // persist the new location
        persistString(app.getMyGamesFolder().getPath());
        refreshSummary();
        // tell the app to reload the game list
        final Intent intent = new Intent("com.telmero.telmero.RELOAD_GAMES_LIST");
        // setPackage limits delivery of the broadcast to this app's own package.
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The directory chooser reports success as RESULT_FIRST_USER, not RESULT_OK.
        if (requestCode == directoryRequestCode && Activity.RESULT_FIRST_USER == resultCode) {
            // persist the new location
            persistString(data.getStringExtra("selected_dir"));
        } else if (requestCode == documentTreeRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            // An invalid folder shows an alert and returns false, leaving the stored value,
            // summary and games list unchanged.
            if (!FolderUtils.isValidFolder(treeUri.toString())) {
                AlertDialog dlg = new AlertDialog.Builder((Activity)getContext())
                        .setTitle(R.string.pref_my_games_title_invalid_folder)
                        .setMessage(R.string.pref_my_games_summary_invalid_folder)
                        .setNeutralButton(R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                dlg.show();
                return false;
            }
            // Persisting the read grant keeps access to the tree after the app or device restarts;
            // only read access is requested.
            getContext().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // persist the new location
            persistString(treeUri.toString());
        } else {
            // Other request codes, other result codes and a null intent end here without any
            // refresh or broadcast.
            return false;
        }
        refreshSummary();
        // tell the app to reload the game list
        final Intent intent = new Intent("com.telmero.telmero.RELOAD_GAMES_LIST");
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
        return true;
    }

    @Override
    protected void onBindView(View view) {
        // The summary is set before super binds the view, so the bound view shows the current
        // folder.
        refreshSummary();
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        final Activity context = (Activity) getContext();
        // ACTION_OPEN_DOCUMENT_TREE arrived in Lollipop, so older versions use the in-app chooser
        // instead.
        boolean useFileManager = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // warn the user that no external storage is mounted
            MessageDialogFragment fragment = MessageDialogFragment.newInstance(
                    null,
                    context.getString(R.string.pref_my_games_external_storage_not_mounted),
                    null,
                    context.getString(R.string.ok),
                    100,
                    0);
            fragment.show(context.getFragmentManager(), "mediaNotMountedDlg");
            return;
        }

        if (useFileManager) {
            if (!StoragePermissions.hasStoragePermission(getContext())) {
                // The answer returns through onRequestPermissionsResult, which calls onClick again
                // so the chooser opens once permission is granted.
                StoragePermissions.requestStoragePermission(context, permissionRequestCode);
            } else {
                Intent openFolderIntent = new Intent(context, DirectoryChooserActivity.class);
                openFolderIntent.putExtra("directory_name", "Telmero");
                if (app.getUserGamesFolder() != null) {
                    openFolderIntent.putExtra("initial_directory", app.getUserGamesFolder().getPath());
                }
                context.startActivityForResult(openFolderIntent, directoryRequestCode);
            }
        } else {
            Intent openFolderIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // These extras ask the system picker to show advanced storage and file sizes and to
            // start at the current folder.
            openFolderIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            openFolderIntent.putExtra("android.content.extra.FANCY", true);
            openFolderIntent.putExtra("android.content.extra.SHOW_FILESIZE", true);
            openFolderIntent.putExtra("android.provider.extra.INITIAL_URI", app.getUserGamesFolder().getUri());
            context.startActivityForResult(openFolderIntent, documentTreeRequestCode);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View result = super.onCreateView(parent);
        View summary = result.findViewById(android.R.id.summary);
        if (summary != null) {
            ViewParent summaryParent = summary.getParent();
            if (summaryParent instanceof ViewGroup) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup container = (ViewGroup) summaryParent;
                // Inflating into the summary's parent puts the warning beside the summary; with no
                // summary or parent group, notAuthorizedView stays null.
                inflater.inflate(R.layout.preference_my_games, container);
                notAuthorizedView = container.findViewById(R.id.not_authorized_layout);
            }
        }

        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // Only a grant re-runs onClick; a denial does nothing.
            if (StoragePermissions.isStorageGranted(permissions, grantResults)) {
                onClick();
            }
        }
    }
}
