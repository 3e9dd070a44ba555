/*
 * Receives one result per update check; error is true when the check failed.
 */
package app.data.update;

public abstract class UpdateCallback {
    public abstract void onResult(boolean error);
}
