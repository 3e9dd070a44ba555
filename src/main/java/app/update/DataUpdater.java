/*
 * Tracks one downloadable data resource by comparing three versions: the one in use, kept in
 * shared preferences; the one bundled with the app; and the one offered by a manifest given
 * through setManifest. ensureCopied installs the bundled assets when needed, and hasUpdate
 * compares the manifest version against the local ones. startDownload runs a single cached
 * UpdateTask whose progress and completion reach a weakly held UpdateListener. The subclasses
 * shown call commitVersion from onFinished on success.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.data.update.DownloadResource;
import app.data.update.UpdateChecker;

import java.lang.ref.WeakReference;
import java.net.URL;

public abstract class DataUpdater implements UpdateTask.Callback {
    private WeakReference<UpdateListener> listener;

    private void saveVersion(int version) {
        // The fields in memory are updated even when the context is gone and the preference write
        // is skipped.
        this.version = version;
        prefsVersion = version;
        SharedPreferences prefs = getPrefs(contextRef);
        if (prefs == null) return;
        prefs.edit().putInt(getVersionKey(), version).apply();
    }

    abstract String getResourceKey();

    private UpdateTask createTask() {
        // Only one task exists at a time: a pending or running task is returned again, and the
        // reference is cleared when it finishes or is cancelled.
        if (task != null) {
            return task;
        }
        if (contextRef == null || manifest == null) {
            return null;
        }
        Context c = contextRef.get();
        if (c == null) return null;
        // The expected SHA-1 comes from the manifest entry for this resource, so without
        // setManifest no task can be created.
        final String sha1 = manifest.getSha1(getResourceKey());
        final WeakReference<DataUpdater> selfRef = new WeakReference<DataUpdater>(this);
        return task = new UpdateTask(c, this, getTargetName(), sha1) {
            @Override
            protected void onPostExecute(Boolean failed) {
                super.onPostExecute(failed);
                task = null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                if (progress == null || progress.length == 0)
                    return;
                if (selfRef.get() == null) return;
                DataUpdater self = selfRef.get();
                if (self.listener == null || self.listener.get() == null)
                    return;
                // progress[0] is the percentage UpdateTask computes from the content length.
                self.listener.get().onProgress(progress[0]);
            }
        };
    }

    private int getManifestVersion() {
        if (manifest == null) return -1;
        return manifest.getVersionNumber(getResourceKey());
    }

    private SharedPreferences openPrefs(Context c) {
        return c.getSharedPreferences("com.brimenex.mctstracker.updates.prefss", Context.MODE_PRIVATE);
    }

    private SharedPreferences getPrefs(WeakReference<Context> cref) {
        if (cref == null) return null;
        Context c = cref.get();
        return c == null ? null : openPrefs(c);
    }

    private void loadVersions() {
        SharedPreferences prefs = getPrefs(contextRef);
        if (prefs != null) {
            // With preferences available, getInt defaults to 0, so both fields become the saved
            // version or 0; the -1 fallbacks below apply only when the context is already gone.
            prefsVersion = version = prefs.getInt(getVersionKey(), 0);
        }
        if (version == -1) {
            version = getShippedVersion();
        }
        if (prefsVersion == -1) {
            prefsVersion = version;
        }
    }

    void notifyListener(boolean failed) {
        if (listener == null) return;
        UpdateListener l = listener.get();
        if (l == null) return;
        l.onDone(failed);
    }

    private int prefsVersion = -1;
    int version = -1;
    boolean checked = false, updating = false;
    UpdateTask task;

    private UpdateChecker manifest = null;
    private DownloadResource provider = null;
    private WeakReference<Context> contextRef;

    public DataUpdater(Context context, DownloadResource provider) {
        task = null;
        contextRef = new WeakReference<>(context);
        this.provider = provider;
        loadVersions();
    }

    public void startDownload() {
        Runnable startDownload;
        final UpdateTask downloadTask = createTask();
        final URL url = getResourceUrl();
        // With no task (no context or manifest) or no URL, the listener is told of failure at once
        // instead of anything starting.
        boolean doStartDownload = downloadTask != null && url != null;
        if (doStartDownload) {
            updating = true;
            startDownload = new Runnable() {
                @Override
                public void run() {
                    // An AsyncTask can be executed only once, so a task that is already running is
                    // left alone rather than started again.
                    if (downloadTask.getStatus() == AsyncTask.Status.PENDING) downloadTask.execute(url);
                }
            };
        } else {
            startDownload = new Runnable() {
                @Override
                public void run() {
                    notifyListener(true);
                }
            };
        }
        startDownload.run();
    }

    abstract boolean isLazy();

    public void commitVersion() {
        int ver = manifest.getVersionNumber(getResourceKey());
        // A manifest version at or below the shipped one is not saved; the listener is told of
        // success either way.
        if (ver > getShippedVersion()) {
            saveVersion(ver);
        }
        notifyListener(false);
    }

    public void ensureCopied() {
        if (contextRef == null) return;
        Context c = contextRef.get();
        if (c == null) return;
        AssetCopier copier = new AssetCopier(c, getAssetDirectory(), getTargetName());
        int shippedVersion = getShippedVersion();
        // For example, with nothing saved (prefsVersion 0) and shipped version 2, the copy runs
        // even for a lazy resource, and version 2 is saved.
        boolean missing = !copier.isInstalled() && !isLazy();
        // Copy when the asset is missing or the shipped version is newer than the saved one
        boolean need = missing || prefsVersion < shippedVersion;
        if (need) {
            // The copy forcibly replaces the target, and the version is saved only if every file
            // copied.
            if (copier.installForced(true)) saveVersion(getShippedVersion());
        }
    }

    public Context getContext() {
        if (contextRef == null) {
            return null;
        }
        return contextRef.get();
    }

    public boolean hasUpdate() {
        int max, offered = getManifestVersion();
        if (offered <= -1) {
            return false;
        }
        // The offer must beat both the saved and the bundled version: with version 3 and shipped
        // 5, an offer of 6 is an update but 5 is not.
        max = Math.max(version, getShippedVersion());
        return offered > max;
    }

    public void cancel() {
        // A cancelled task gets no onPostExecute, so no listener callback follows a cancel.
        if (task != null) task.cancel(true);
        task = null;
        updating = false;
    }

    public String getAssetDirectory() {
        return provider.getAssetName();
    }

    public abstract String getLabel();

    public String getTargetName() {
        return provider.getTargetName();
    }

    public boolean isUpdating() {
        return updating;
    }

    public UpdateChecker getManifest() {
        return manifest;
    }

    public URL getResourceUrl() {
        return provider.getUrl();
    }

    public int getShippedVersion() {
        return provider.getVersion();
    }

    abstract String getVersionKey();

    public int getVersion() {
        return version;
    }

    public String describeVersion() {
        StringBuilder ver = new StringBuilder(1000);
        // Gives, for example, "version 7 (you have version 5)"; the first number is -1 without a
        // manifest.
        ver.append("version ").append(getManifestVersion()).append(" (you have version ").append(version).append(")");
        return ver.toString();
    }

    public void setListener(UpdateListener callback) {
        listener = new WeakReference<>(callback);
    }

    public void setManifest(UpdateChecker manifest) {
        this.manifest = manifest;
    }
}
