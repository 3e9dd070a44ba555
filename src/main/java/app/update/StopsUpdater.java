/*
 * Stops data keyed "d" in the manifest and "stops.version" in preferences. Being lazy,
 * ensureCopied copies its assets only when the shipped version is newer than the saved one, not
 * merely because they are missing.
 */
package app.update;

import android.content.Context;

import app.data.update.DownloadResource;

public class StopsUpdater extends DataUpdater {
    public StopsUpdater(Context context, DownloadResource provider) {
        super(context, provider);
    }

    @Override
    public String getLabel() {
        return "Stops";
    }

    @Override
    boolean isLazy() {
        return true;
    }

    @Override
    String getResourceKey() {
        return "d";
    }

    @Override
    String getVersionKey() {
        return "stops.version";
    }

    /**
     * On failure the listener is told; on success the manifest version is saved.
     */
    void applyUpdate(boolean failed) {
        if (failed) {
            notifyListener(true);
            return;
        }
        commitVersion();
    }

    @Override
    public void onFinished(boolean failed) {
        updating = false;
        task = null;
        applyUpdate(failed);
    }
}
