/*
 * Implements CloudStorage over the Dropbox API. A credential is read from shared preferences at
 * construction and a DbxClientV2 is built from it. startAuth begins a PKCE OAuth flow, and a later
 * finishAuth stores the returned credential and rebuilds the client. Network work runs on one
 * single-thread executor, so it runs one job at a time in submission order, and results are posted
 * to the main thread through handler. The one exception is a temp-file failure in download, which
 * is reported on the calling thread. Each game maps to a single remote path under "Saved Games".
 */
package app.cloud;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.model.GameData;
import app.model.SettingsStore;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Cloud storage backed by Dropbox: loads/stores persisted credentials and issues Dropbox API
 * calls on behalf of the client.
 */
public class DropboxStorage implements CloudStorage {
    private static final String TAG = "DropboxStorage";
    private static final List<String> SCOPES = Arrays.asList(
            "files.content.read",
            "files.content.write");
    private final android.content.Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DbxClientV2 client;
    private boolean signedIn;
    private DbxCredential credential;

    public DropboxStorage(android.content.Context context) {
        this.context = context;

        try {
            // Updates the security provider through Google Play services; a failure is only logged
            // and construction continues.
            ProviderInstaller.installIfNeeded(context);
        } catch (Exception e) {
            Log.e(TAG, "Failed to install security provider", e);
        }
        // Must come before createClient, which reads this field.
        credential = loadCredential();
        createClient();
    }

    private static void revokeToken(final DbxClientV2 client) {
        try {
            Log.i(TAG, "Revoking access token");
            client.auth().tokenRevoke();
        } catch (DbxException e) {
            Log.e(TAG, "Failed to revoke Dropbox access token", e);
        }
    }

    private DbxCredential loadCredential() {
        // Load the credential from storage.
        SharedPreferences prefs = SettingsStore.getInstance(context).getPreferences();
        String serialized = prefs.getString("dropbox.credentials", null);
        // A missing key or corrupted JSON both yield null, which leaves the storage unlinked; a
        // corrupted value stays in preferences.
        if (serialized == null) {
            return null;
        }

        DbxCredential credential;
        try {
            credential = DbxCredential.Reader.readFully(serialized);
        } catch (JsonReadException e) {
            Log.e(TAG, "Dropbox credential is corrupted. Ignoring.");
            return null;
        }
        return credential;
    }

    private void saveCredential(DbxCredential credential) {
        // Save the credential to storage, or "clear" the credential in storage when the
        // supplied credential is null.
        SharedPreferences prefs = SettingsStore.getInstance(context).getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        if (credential != null) {
            edit.putString("dropbox.credentials", DbxCredential.Writer.writeToString(credential));
        } else {
            edit.remove("dropbox.credentials");
        }
        // apply writes in the background, so the change is not on disk when this returns.
        edit.apply();
    }

    private void createClient() {
        // Create a new client when the credential is valid.
        if (credential != null) {
            DbxRequestConfig config = new DbxRequestConfig("Spectaculator/Android/4695");
            client = new DbxClientV2(config, credential);
        } else {
            // While client is null, any operation throws in the worker and is reported as a
            // failure with code 500.
            client = null;
        }
    }

    private String remotePath(GameData game) {
        String filename = game.getFileNameKey();
        int index = filename.lastIndexOf('.');
        // Drops the last extension, so "Manic.z80" becomes "/Saved Games/Manic (1).szx". A name
        // with no dot makes substring throw on the caller's thread.
        return String.format("/%s/%s (1).szx",
                "Saved Games",
                filename.substring(0, index));
    }

    private Date readModifiedDate(String name) throws DbxException {
        // A folder at this path fails the cast, and that failure is reported through runOperation.
        FileMetadata meta = (FileMetadata) client.files().getMetadata(name);
        return meta.getServerModified();
    }

    private static void deliverFile(CloudCallback callback, File file) {
        // Deleted right after the callback returns, so the callback must consume the file first.
        callback.onComplete(new CloudResult<>(file));
        if (!file.delete()) {
            Log.e(TAG, "Unable to delete " + file.getAbsolutePath());
        }
    }

    private void downloadTo(final File file, final String pathname, final CloudCallback<File> callback) {
        try (FileOutputStream s = new FileOutputStream(file)) {
            client.files().download(pathname).download(s);
            handler.post(() -> deliverFile(callback, file));
        } catch (final Exception e) {
            handler.post(() -> deliverFailure(callback, e));
        }
    }

    /**
     * Raw callback types let one method deliver any Operation's result; exceptions become code 500
     * failures and are also logged.
     */
    private void runOperation(Operation<?> op, CloudCallback callback) {
        try {
            final Object result = op.run();
            handler.post(() -> deliverResult(callback, result));
        } catch (final Exception e) {
            handler.post(() -> reportFailure(callback, e));
            Log.e(TAG, "Error calling Dropbox API", e);
        }
    }

    /**
     * Returns Void only to fit Operation. Any exception, including the checked IOException from
     * opening the stream, leaves through rethrow and reaches runOperation's catch. OVERWRITE
     * replaces an existing remote file.
     */
    private Void uploadFile(File file, String pathname) {
        try (FileInputStream stream = new FileInputStream(file)) {
            client.files()
                    .uploadBuilder(pathname)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(stream);
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return null;
    }

    @Override
    public void unlink() {
        // Does nothing when no client exists, which includes the time between startAuth and a
        // successful finishAuth.
        if (client != null) {
            // The old client is kept so the executor can revoke its token after the fields and the
            // stored credential are cleared.
            DbxClientV2 sc = client;
            client = null;
            credential = null;

            saveCredential(null);

            executor.execute(() -> revokeToken(sc));
        }
    }

    @Override
    public void download(GameData game, final CloudCallback<File> callback) {
        final String path = remotePath(game);

        // Download from Dropbox.
        File file;
        try {
            // Created on the calling thread, so a failure here reaches the callback synchronously
            // with code 500.
            file = File.createTempFile("zx-", ".szx", context.getCacheDir());
        } catch (Exception e) {
            callback.onComplete(new CloudResult<>(500, e));
            return;
        }

        final File finalFile = file;
        executor.execute(() -> downloadTo(finalFile, path, callback));
    }

    @Override
    public void fetchModifiedDate(GameData game, CloudCallback<Date> callback) {
        String path = remotePath(game);
        runInBackground(() -> readModifiedDate(path), callback);
    }

    @Override
    public void startAuth(android.content.Context context) {
        Log.i(TAG, "Starting Dropbox authentication");
        // Marks a flow in progress for finishAuth. The library call uses the stored context, not
        // the argument.
        client = null;

        // Dropbox provider, login flow.
        DbxRequestConfig requestConfig = new DbxRequestConfig("Spectaculator/Android/4695");
        com.dropbox.core.android.Auth.startOAuth2PKCE(this.context, "YOUR_DROPBOX_APP_KEY", requestConfig, SCOPES);
        signedIn = true;
    }

    @Override
    public void upload(final GameData game, final File file, final CloudCallback<Void> callback) {
        final String path = remotePath(game);
        runInBackground(() -> uploadFile(file, path), callback);
    }

    @Override
    public boolean finishAuth(android.content.Context context) {
        // Acts only after startAuth, and clears the flag first, so repeated calls return false.
        // The credential is saved even when null, so a cancelled sign-in also removes any stored
        // credential.
        if (signedIn) {
            Log.i(TAG, "Completing Dropbox sign-in.");
            signedIn = false;

            credential = com.dropbox.core.android.Auth.getDbxCredential();
            saveCredential(credential);
            if (credential != null) {
                createClient();
                return true;
            }
            Log.e(TAG, "Dropbox credential was null. User probably cancelled.");
        }
        return false;
    }

    @Override
    public boolean isLinked() {
        // Depends on the credential, not the client.
        return credential != null;
    }

    private <T> void runInBackground(Operation<T> op, CloudCallback<T> callback) {
        executor.execute(() -> runOperation(op, callback));
    }

    private static void reportFailure(CloudCallback callback, Exception e) {
        callback.onComplete(new CloudResult<Void>(500, e));
    }

    private static void deliverFailure(CloudCallback callback, Exception e) {
        callback.onComplete(new CloudResult<Void>(500, e));
    }

    private static void deliverResult(CloudCallback callback, Object result) {
        callback.onComplete(new CloudResult<>(result));
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Work handed to runInBackground; its return value becomes the success value.
     */
    private interface Operation<T> {
        /**
         * Only DbxException is declared; other checked exceptions have to go through rethrow, as uploadFile
         * does.
         */
        T run() throws DbxException;
    }
}
