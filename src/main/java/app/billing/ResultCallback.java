package app.billing;

/**
 * Used to receive the result of an asynchronous operation.
 */
public interface ResultCallback<T> {
    // Deliver a result.
    void onResult(Result<T> r);
}
