/*
 * Carries either a success value or a failure code, message and throwable. The constructor that is
 * chosen sets failed, and isSuccess reports it.
 */
package app.billing;

/**
 * Used to store the result of an asynchronous operation.
 */
public class Result<TResult> {
    private final TResult value;
    /**
     * Only the failure constructor sets this, so a success built with a null value still reports
     * success.
     */
    private boolean failed;
    private int code;
    private String message;
    private Throwable throwable;

    // Success
    public Result(TResult value) {
        this.value = value;
    }

    // Failure
    public Result(int code, String message, Throwable throwable) {
        this.value = null;
        this.code = code;
        this.message = message;
        this.throwable = throwable;
        this.failed = true;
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
}
