/*
 * Keeps one process-wide manager that lazily builds the two data updaters, maps then stops, for a
 * still-live context. start makes each updater copy its data through ensureCopied.
 * startUpdateCheck asks UpdateChecker to fetch the manifest, hands the checker to every updater
 * and reports which updaters have an update. The static entry points other than getInstance and
 * start do nothing, or return null, until an instance exists, so one of those two must run first.
 */
package app.data.update;

import android.content.Context;

import com.brimenex.mctstracker.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.update.DataUpdater;
import app.update.MapsUpdater;
import app.update.StopsUpdater;

public class DownloadManager {
    private static DownloadManager instance;

    private boolean busy = false;
    private UpdateChecker updateManager = null;
    private DataUpdater[] downloaders = null;
    private WeakReference<Context> contextRef = null;
    private WeakReference<MainActivity> activityRef = null;
    private ContextRef contextHolder = null;

    /**
     * A new instance, with no updaters yet, replaces the old one once its context has been
     * collected; otherwise the argument is ignored and the existing instance is returned.
     */
    public static DownloadManager getInstance(Context context_) {
        if (instance == null ||
                instance.contextRef == null ||
                instance.contextRef.get() == null) {
            instance = new DownloadManager(context_);
        }
        return instance;
    }

    public static void setActivity(MainActivity activity) {
        if (instance != null) {
            instance.activityRef = new WeakReference<>(activity);
        }
    }

    public static void start(Context context_) {
        DownloadManager.getInstance(context_).startAll();
    }

    public static void startUpdateCheck(final ResultListener callback_) {
        if (callback_ == null || instance == null) return;
        instance.checkUpdates(callback_);
    }

    public static abstract class ResultListener {
        public abstract void onUpdatesChecked(List<DataUpdater> readyUpdaters, DataUpdater[] allUpdaters);
    }

    public static DataUpdater[] getDownloaders() {
        if (instance == null) return null;
        return instance.ensureDownloaders();
    }

    public DownloadManager(Context context_) {
        updateManager = UpdateChecker.getInstance(context_);

        contextRef = new WeakReference<>(context_);
        contextHolder = new ContextRef(contextRef);
    }

    private void startAll() {
        if (ensureDownloaders() == null) return;

        for(DataUpdater d : ensureDownloaders()) {
            d.ensureCopied();
        }
    }

    private void checkUpdates(final ResultListener callback_) {
        updateManager.checkForUpdates(new UpdateCallback() {
            @Override
            public void onResult(boolean error) {
                // The error flag is ignored, so the listener is called after every fetch; on
                // failure the checker still answers from the manifest it held before, or from
                // none.
                attachManager();
                callback_.onUpdatesChecked(getReadyDownloaders(), ensureDownloaders());
            }
        });
    }

    /**
     * Builds the updaters once and caches them; while the context is gone it returns null and
     * caches nothing, so a later call can still build them.
     */
    private DataUpdater[] ensureDownloaders() {
        if (downloaders == null) {
            if (contextRef == null) return null;
            Context ctx = contextRef.get();
            if (ctx == null) return null;

            DownloadResource maps = DownloadResource.find("maps");
            DownloadResource nearby = DownloadResource.find("nearby");
            downloaders = new DataUpdater[] {
                    new MapsUpdater(ctx, maps),
                    new StopsUpdater(ctx, nearby),
            };
        }
        return downloaders;
    }

    /**
     * Collects, in maps-then-stops order, each updater whose hasUpdate is true; the list is empty
     * when the updaters cannot be built.
     */
    private List<DataUpdater> getReadyDownloaders() {
        List<DataUpdater> readyDownloaders = new ArrayList<>();

        if (ensureDownloaders() == null) return readyDownloaders;

        for(DataUpdater d : ensureDownloaders()) {
            if (d.getManifest() == null) {
                d.setManifest(updateManager);
            }
            if (d.hasUpdate()) {
                readyDownloaders.add(d);
            }
        }
        return readyDownloaders;
    }

    private void attachManager() {
        DataUpdater[] updaters = ensureDownloaders();
        if (updaters == null) return;
        for(DataUpdater d : updaters) {
            d.setManifest(updateManager);
        }
    }
}
