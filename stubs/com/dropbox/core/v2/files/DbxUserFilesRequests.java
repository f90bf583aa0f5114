/*
 * Stand-in for the Dropbox SDK's DbxUserFilesRequests, called members only. The cloud service can't be reached
 * here: the stand-in keeps each account's files in a folder on this machine (see DbxClientV2).
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;

import java.io.File;
import java.util.Date;

/** The account's files, under its folder on this machine, by their Dropbox paths. */
public class DbxUserFilesRequests {
    private final File root;

    public DbxUserFilesRequests(File root) {
        this.root = root;
    }

    private File existing(String path) throws DbxException {
        File file = new File(root, path);
        // A folder counts as not found here, while the SDK's getMetadata returns FolderMetadata
        // for one and reports not-found as a GetMetadataErrorException.
        if (!file.isFile())
            throw new DbxException("path/not_found/: " + path);
        return file;
    }

    public Metadata getMetadata(String path) throws DbxException {
        return new FileMetadata(path, new Date(existing(path).lastModified()));
    }

    public DbxDownloader<FileMetadata> download(String path) throws DbxException {
        File file = existing(path);
        return new DbxDownloader<>(new FileMetadata(path, new Date(file.lastModified())), file);
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(new File(root, path), path);
    }
}
