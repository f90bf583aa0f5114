/*
 * Unchecked exception carrying only a message, for authentication failures.
 */
package auth;

public class AuthRuntimeException extends RuntimeException {
    public AuthRuntimeException(String message) {
        super(message);
    }
}
