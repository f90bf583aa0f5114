/*
 * Stand-in for the Dropbox SDK's DbxCredential, called members only. The cloud service can't be reached
 * here: the stand-in keeps each account's files in a folder on this machine (see DbxClientV2).
 */
package com.dropbox.core.oauth;

import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.json.JsonReader;
import com.dropbox.core.json.JsonWriter;

import org.json.JSONException;
import org.json.JSONObject;

/** A signed-in account's access token, kept as JSON. */
public class DbxCredential {
    public static final JsonReader<DbxCredential> Reader = new JsonReader<DbxCredential>() {
        @Override
        public DbxCredential readFully(String json) throws JsonReadException {
            try {
                return new DbxCredential(new JSONObject(json).getString("access_token"));
            } catch (JSONException e) {
                throw new JsonReadException("Not a credential", e);
            }
        }
    };

    public static final JsonWriter<DbxCredential> Writer = new JsonWriter<DbxCredential>() {
        @Override
        public String writeToString(DbxCredential credential) {
            try {
                // Only access_token is written here; the SDK's writer also stores the refresh
                // token, expiry and app key when they are set.
                return new JSONObject().put("access_token", credential.getAccessToken()).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    private final String accessToken;

    public DbxCredential(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
