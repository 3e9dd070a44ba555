/*
 * Installs the bundled default databases. Each entry from defaultDatabases is copied from the
 * app's assets to its target name, unless AssetCopier reports it as already installed.
 */
package tracker.ui;

import app.data.update.DownloadResource;
import app.update.AssetCopier;

import com.brimenex.mctstracker.BusTrackerApp;

/**
 * An initialization helper class that installs the bundled default databases if they are not
 * installed yet.
 */
public class DatabaseInitializer {
    public static void initDatabases(BusTrackerApp busTrackerApp) {
        for (DownloadResource resource : defaultDatabases()) {
            AssetCopier assetCopier = new AssetCopier(busTrackerApp, resource.getAssetName(), resource.getTargetName());
            // Skipping installed entries means repeated calls do no copying for them.
            if (!assetCopier.isInstalled()) {
                assetCopier.install();
            }
        }
    }

    /**
     * A fresh array is built on each call, and only the asset and target names differ between
     * entries.
     */
    private static DownloadResource[] defaultDatabases() {
        return new DownloadResource[]{
                new DownloadResource("", "favorites.mp3", -1, "com.brimenex.favorites.db"),
                new DownloadResource("", "recents.mp3", -1, "recents.db")
        };
    }
}
