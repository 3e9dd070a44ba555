package com.brimenex.mctstracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/** What the arrivals, stop number, recents and favorites tests share. */
final class ArrivalsTesting {
    private ArrivalsTesting() {
    }

    /** The stub server, offering no data update (so no update dialog comes up on the main screen). */
    static StubServer startServer() {
        StubServer server = StubServer.start();
        server.setUpdateVersion(43);
        System.setProperty("mctstracker.server", server.baseUrl());
        return server;
    }

    static void stopServer(StubServer server) {
        System.clearProperty("mctstracker.server");
        if (server != null) {
            server.stop();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (downloads post their answers to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts ArrivalTimes with the intent and waits for its first answer. */
    static ArrivalTimes open(Intent intent) throws InterruptedException {
        ArrivalTimes activity = Robolectric.buildActivity(ArrivalTimes.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.arrivalsProgress).getVisibility() == View.GONE);
        idle();
        return activity;
    }

    /** The options menu as the action bar holds it. */
    static Menu menu(AppCompatActivity activity) {
        idle();
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Each row's texts, joined by " | ". */
    static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : ids) {
                text.append(text.length() == 0 ? "" : " | ").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }
}
