/*
 * Stand-in for Google Play services' Task, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of an asynchronous call. Here every task has already succeeded; listeners get the
 * result in a later main-thread message.
 */
public class Task<TResult> {
    private final TResult result;

    private Task(TResult result) {
        this.result = result;
    }

    /** A task that succeeded with the result (stand-in only). */
    public static <TResult> Task<TResult> completed(TResult result) {
        return new Task<>(result);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
