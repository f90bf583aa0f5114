/*
 * Carries either a success value or a failure code with an optional throwable whose message is
 * copied. The constructor that is chosen sets failed, and isSuccess reports it.
 */
package app.cloud;

/**
 * Used to store the result of an asynchronous cloud storage operation.
 */
public class CloudResult<TResult> {
    private final TResult value;
    private boolean failed;
    private int code;
    private String message;
    private Throwable throwable;

    // Success
    public CloudResult(TResult value) {
        this.value = value;
    }

    // Failure
    public CloudResult(int code, Throwable throwable) {
        this.value = null;
        this.code = code;
        this.failed = true;
        // A null throwable leaves message and throwable null, so getMessage returns null for that
        // failure.
        if (throwable != null) {
            this.message = throwable.getMessage();
            this.throwable = throwable;
        }
    }

    public boolean isSuccess() {
        return !failed;
    }

    public TResult getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
