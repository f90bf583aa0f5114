/*
 * Stand-in for the Dropbox SDK's WriteMode, called members only. The cloud service can't be reached
 * here: the stand-in keeps each account's files in a folder on this machine (see DbxClientV2).
 */
package com.dropbox.core.v2.files;

/**
 * The SDK's WriteMode also has an update mode that carries a file revision.
 */
public enum WriteMode {
    ADD, OVERWRITE
}
