/*
 * Builds authentication header values from request details and a server salt and opaque value, and
 * builds tokens from user credentials.
 */
package auth;

public interface AuthenticationHandler {
    String generateAuthHeader(final String method, final String uri, final String entityBody, final String salt, final String opaque) throws AuthenticationException;

    String generateAuthToken(final String user, final String pass) throws AuthenticationException;
}
