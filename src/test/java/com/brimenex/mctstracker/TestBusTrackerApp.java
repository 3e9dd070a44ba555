package com.brimenex.mctstracker;

import com.brimenex.mctstracker.maptrack.MapRepository;

import java.lang.reflect.Field;

import app.data.update.DownloadManager;
import app.data.update.UpdateChecker;
import routeui.RouteStore;

/**
 * Robolectric starts this in place of BusTrackerApp in every test (its "Test" name prefix). Each
 * test gets a new application with its own files directory, but the static singletons outlive it;
 * they are cleared first, as in a new process, so the start installs into this test's files.
 */
public class TestBusTrackerApp extends BusTrackerApp {
    @Override
    public void onCreate() {
        // The three singletons each keep a static "instance" field. A null receiver sets the
        // static field, so each getter builds a new instance bound to this test's application.
        for (Class<?> singleton : new Class<?>[] {DownloadManager.class, UpdateChecker.class, MapRepository.class}) {
            try {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A renamed field stops the run here instead of leaving the last test's instance
                // in place.
                throw new IllegalStateException(e);
            }
        }
        // This static survives between tests too, so routes loaded by an earlier test would leak
        // in.
        RouteStore.currentRoutes = null;
        super.onCreate();
    }
}
