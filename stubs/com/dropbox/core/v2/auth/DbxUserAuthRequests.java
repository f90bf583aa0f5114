/*
 * Stand-in for the Dropbox SDK's DbxUserAuthRequests, called members only. The cloud service can't be reached
 * here: the stand-in keeps each account's files in a folder on this machine (see DbxClientV2).
 */
package com.dropbox.core.v2.auth;

import com.dropbox.core.DbxException;

/**
 * tokenRevoke does nothing here, whereas the SDK's call invalidates the token at the service.
 */
public class DbxUserAuthRequests {
    /** Signs the app out; the account's files stay on this machine. */
    public void tokenRevoke() throws DbxException {
    }
}
