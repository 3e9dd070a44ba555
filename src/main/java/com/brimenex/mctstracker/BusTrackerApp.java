package com.brimenex.mctstracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.File;

import app.data.update.DownloadManager;
import tracker.ui.DatabaseInitializer;
import tracking.Analytics;

/**
 * The application: installs the bundled data on start and holds the app-wide settings.
 */
public class BusTrackerApp extends Application {
    /**
     * The installed favorites database (DatabaseInitializer copies favorites.mp3 to it); it holds
     * the recents table too.
     */
    private static final String DATABASE_FILE = "com.brimenex.favorites.db";

    private static BusTrackerApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The databases, then the map and stop data, are copied from the assets when missing.
        DatabaseInitializer.initDatabases(this);
        DownloadManager.start(this);
    }

    public static String getDatabaseName(Context context) {
        return new File(context.getFilesDir(), DATABASE_FILE).getAbsolutePath();
    }

    /**
     * No purchase removes the ads, so this is the bundled setting.
     */
    public static boolean adsEnabled() {
        return instance != null && instance.getResources().getBoolean(R.bool.ads_enabled);
    }

    /**
     * Reports the screen an activity shows whenever it resumes.
     */
    public static void onActivityResumed(Activity activity) {
        Analytics.trackActivity(activity);
    }
}
