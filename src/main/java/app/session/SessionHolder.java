package app.session;

import z.c_2;

/**
 * Holds the client that its operations are issued through.
 */
public class SessionHolder {
    private final c_2 client;

    /**
     * Set once in the constructor and never reassigned or exposed by this class.
     */
    public SessionHolder(c_2 client) {
        this.client = client;
    }
}
