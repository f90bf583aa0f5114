/*
 * Stand-in for the Dropbox SDK's JsonReadException, called members only. The cloud service can't be reached
 * here: the stand-in keeps each account's files in a folder on this machine (see DbxClientV2).
 */
package com.dropbox.core.json;

public class JsonReadException extends Exception {
    public JsonReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
