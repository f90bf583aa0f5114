/*
 * Stand-in for the Dropbox SDK's DbxClientV2, called members only. The cloud service can't be reached
 * here: the stand-in keeps each account's files in a folder on this machine (see DbxClientV2).
 */
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.auth.DbxUserAuthRequests;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

import java.io.File;

/**
 * A client for one account. The accounts live under the folder named by the system property
 * "dropbox.standin.root", or "cloud" in the temporary folder, one folder per access token.
 */
public class DbxClientV2 {
    private final File accountRoot;

    public DbxClientV2(DbxRequestConfig config, DbxCredential credential) {
        // The config is ignored and no request reaches the service; the access token only picks a
        // folder on this machine.
        File root = new File(System.getProperty("dropbox.standin.root",
                new File(System.getProperty("java.io.tmpdir"), "cloud").getPath()));
        accountRoot = new File(root, credential.getAccessToken());
    }

    public DbxUserAuthRequests auth() {
        return new DbxUserAuthRequests();
    }

    public DbxUserFilesRequests files() {
        return new DbxUserFilesRequests(accountRoot);
    }
}
