package app.cloud;

import android.content.Context;

import app.model.GameData;

import java.io.File;
import java.util.Date;

/**
 * Interface for cloud storage providers.
 */
public interface CloudStorage {
    // Authentication

    /**
     * True if currently linked to the cloud storage provider's API.
     */
    boolean isLinked();

    /**
     * Start the authentication process.
     */
    void startAuth(Context context);

    /**
     * Complete the authentication process.
     */
    boolean finishAuth(Context context);

    /**
     * Unlink from the cloud storage provider's API.
     */
    void unlink();

    // State operations

    /**
     * Download a snapshot.
     */
    void download(GameData game, CloudCallback<File> callback);

    /**
     * Upload a snapshot.
     */
    void upload(GameData game, File zxFile, CloudCallback<Void> callback);

    /**
     * Fetch last modified date for a snapshot.
     */
    void fetchModifiedDate(GameData game, CloudCallback<Date> callback);

    // Support operations

    // Callback for reporting asynchronous cloud storage operations.
    interface CloudCallback<T> {
        /**
         * Receives both outcomes; check isSuccess() first. For Void operations such as upload the
         * value is null even on success, so only isSuccess() tells them apart.
         */
        void onComplete(CloudResult<T> resource);
    }
}
