package app.auth;

import z.c_2;

/**
 * Holds the client that its operations are issued through.
 */
public class CredentialHolder {
    /**
     * Set once in the constructor and never reassigned or exposed by this class.
     */
    private final c_2 client;

    public CredentialHolder(c_2 client) {
        this.client = client;
    }
}
