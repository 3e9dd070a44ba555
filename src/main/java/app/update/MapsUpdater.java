package app.update;

import android.content.Context;
import android.content.Intent;

import app.data.update.DownloadResource;

import com.brimenex.mctstracker.maptrack.MapRepository;
import com.brimenex.mctstracker.maptrack.MapSelectionFragment;

import routeui.RouteStore;

/**
 * Maps are not lazy, so ensureCopied installs them from assets whenever they are missing.
 */
public class MapsUpdater extends DataUpdater {
    public MapsUpdater(Context context, DownloadResource provider) {
        super(context, provider);
    }

    @Override
    public String getLabel() {
        return "Maps";
    }

    @Override
    boolean isLazy() {
        return false;
    }

    @Override
    String getResourceKey() {
        return "m";
    }

    @Override
    String getVersionKey() {
        return "maps.version";
    }

    /**
     * Only after a successful download are the version saved and map caches (with the Route
     * Picker's routes) reset, so the old caches are not served over new data; a failure is
     * reported to the listener.
     */
    void applyUpdate(boolean failed) {
        if (failed) {
            notifyListener(true);
            return;
        }
        commitVersion();
        if (getContext() != null) MapRepository.resetCaches(getContext());
        RouteStore.currentRoutes = null;
        if (getContext() != null) getContext().sendBroadcast(new Intent(MapSelectionFragment.ACTION_RELOAD_MAPS).setPackage(getContext().getPackageName()));
    }

    @Override
    public void onFinished(boolean failed) {
        updating = false;
        task = null;
        applyUpdate(failed);
    }
}
