/*
 * Stand-in for the Dropbox SDK's DbxException, called members only. The cloud service can't be reached
 * here: the stand-in keeps each account's files in a folder on this machine (see DbxClientV2).
 */
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }
}
