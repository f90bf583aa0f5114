/*
 * Authentication failure type for this package; every constructor passes its arguments straight to
 * the HTTP client library's AuthenticationException.
 */
package auth;

public class AuthenticationException extends cz.msebera.android.httpclient.auth.AuthenticationException {

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
