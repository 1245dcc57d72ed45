// Stand-in for Google Play services' com.google.android.gms.tasks.Task. Play services is a client
// of the Play services app on the phone and of Google's back end, which don't run here. This task
// is already complete when it is made: listeners added to it are called at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {

    private final boolean successful;
    private final TResult result;
    private final Exception exception;

    private Task(boolean successful, TResult result, Exception exception) {
        this.successful = successful;
        this.result = result;
        this.exception = exception;
    }

    /** A task that has succeeded with the given result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<T>(true, result, null);
    }

    /** A task that has failed with the given exception. */
    public static <T> Task<T> forException(Exception exception) {
        return new Task<T>(false, null, exception);
    }

    /** The result; if the task failed, throws an unchecked exception whose cause is the failure. */
    public TResult getResult() {
        if (!successful) {
            throw new IllegalStateException("The task failed", exception);
        }
        return result;
    }

    /** The result; if the task failed with an exception of the given type, throws that exception. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (!successful && exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (successful) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!successful) {
            listener.onFailure(exception);
        }
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
