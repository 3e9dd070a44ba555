package app.platform;

import android.os.Build;

import app.version.Flavor;

/**
 * What the platform the app runs on supplies by default. The platform here is Android.
 */
public class Platform {
    public static final Platform IMPLEMENTATION = new Platform();

    /**
     * The platform's own flavor, whose version is the Android SDK level the device runs.
     */
    public Flavor defaultFlavor() {
        return new Flavor() {
            @Override
            public int getVersion() {
                return Build.VERSION.SDK_INT;
            }
        };
    }
}
