/*
 * Stand-in for the Dropbox SDK's UploadBuilder, called members only. The cloud service can't be reached
 * here: the stand-in keeps each account's files in a folder on this machine (see DbxClientV2).
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

public class UploadBuilder {
    private final File file;
    private final String path;
    private WriteMode mode = WriteMode.ADD;

    UploadBuilder(File file, String path) {
        this.file = file;
        this.path = path;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    /** Writes the file; without OVERWRITE an existing file is a conflict. */
    public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        // The SDK reports this conflict as an UploadErrorException, a subclass of DbxException,
        // rather than a plain DbxException.
        if (file.exists() && mode != WriteMode.OVERWRITE)
            throw new DbxException("path/conflict/file/: " + path);
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new FileMetadata(path, new Date(file.lastModified()));
    }
}
