/*
 * Runs the app end to end under Robolectric and asserts nothing. start() brings up the stub server
 * and publishes its base URL in the mctstracker.server system property, grants fine location and
 * simulates one GPS fix, then builds MainActivity. It pumps the main looper for a few seconds,
 * renders the decor view into target/screen.png and prints the action bar title and the visible
 * texts through printTexts. It does the same for a dialog if one is still showing, and stops the
 * server last.
 */
package com.brimenex.mctstracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start, not a test: runs the app as a user would under Robolectric, its host here. Starts the
 * stub server and points the app at it, grants location and feeds one position, opens MainActivity,
 * writes the screen to target/screen.png and prints the texts it shows. It asserts nothing and runs
 * only when named (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        // Set before MainActivity is built below, so the stub's URL is already in place when the
        // activity starts.
        System.setProperty("mctstracker.server", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the simulated fix are both in place before the activity exists, so
        // its start-up finds them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.0389);
        here.setLongitude(-87.9280);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Thirty rounds of a 100 ms sleep followed by idle() give background work about three
        // seconds of real time. Its results only run when the main looper is idled here.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        // The window is drawn at its laid-out size into an ARGB bitmap. The quality of 100 passed
        // to compress has no effect for PNG, which is lossless.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // Creates the target directory if it is missing, resolved against the working directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        printTexts(screen);
        // Only the newest dialog is looked at, and it is printed only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        server.stop();
    }

    /**
     * A depth-first walk. A view that is not VISIBLE is skipped together with all of its children,
     * and each TextView with non-empty text is printed indented by two spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
