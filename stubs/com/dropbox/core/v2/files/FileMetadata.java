/*
 * Stand-in for the Dropbox SDK's FileMetadata, called members only. The cloud service can't be reached
 * here: the stand-in keeps each account's files in a folder on this machine (see DbxClientV2).
 */
package com.dropbox.core.v2.files;

import java.util.Date;

public class FileMetadata extends Metadata {
    private final Date serverModified;

    public FileMetadata(String pathDisplay, Date serverModified) {
        super(pathDisplay);
        this.serverModified = serverModified;
    }

    public Date getServerModified() {
        return serverModified;
    }
}
