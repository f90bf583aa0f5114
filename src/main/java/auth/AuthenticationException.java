package auth;

/**
 * Thrown by AuthenticationHandler methods when a header or token cannot be built.
 */
public class AuthenticationException extends l1.i_2 {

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
