/*
 * Stand-in for the Dropbox SDK's JsonReader, called members only. The cloud service can't be reached
 * here: the stand-in keeps each account's files in a folder on this machine (see DbxClientV2).
 */
package com.dropbox.core.json;

public abstract class JsonReader<T> {
    public abstract T readFully(String json) throws JsonReadException;
}
