package callbacks;

/**
 * Result of a background fetch, delivered on the main thread.
 */
public interface FetchCallback<T> {
    /**
     * Does nothing by default, so implementers need only handle success and error.
     */
    default void onStart() {
    }

    void onSuccess(T result);

    void onError(Throwable reason);
}
