/*
 * Stand-in for Google Sign-In (com.google.android.gms), which this device lacks: the sign-in
 * screen is started for result, and the account comes back in the result intent.
 */
package com.google.android.gms.tasks;

/**
 * A finished task: its result, or the exception it failed with.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception != null) {
            if (type.isInstance(exception)) {
                throw type.cast(exception);
            }
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
