/*
 * Stand-in for Google Play services' OnSuccessListener, written for this project (Robolectric has
 * no Play services).
 */
package com.google.android.gms.tasks;

/** Receives the result of a task that succeeded. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
