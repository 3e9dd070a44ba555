package com.brimenex.mctstracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.analytics.ArrivalTimesEvent;
import app.recents.RecentsDatabase;
import download.DownloadListener;
import download.DownloadTask;
import favorites.FavoritesDatabase;
import net.ServerUrl;
import tracker.ui.StringUtils;

/**
 * The buses due at one stop (of one route only, when a route is given), with a refresh action and
 * a favorite toggle. Opening a stop whose name comes back saves it to the recents.
 */
public class ArrivalTimes extends AppCompatActivity implements DownloadListener {
    private static final String EXTRA_STOP = "com.mctstracker.STOP_NUMBER";
    private static final String EXTRA_ROUTE = "com.mctstracker.ROUTE";
    private static final String PREDICTIONS_URL =
            "http://realtime.ridemcts.com/bustime/map/getStopPredictions.jsp?stop=";

    private int stopNumber;
    private String predictionUrl;
    private final List<Arrival> arrivals = new ArrayList<>();
    private ArrivalAdapter adapter;
    private ArrivalTimesEvent arrivalsEvent;

    /**
     * Null until an answer has named the stop; the recent and the favorite action wait for it.
     */
    private String stopName;
    private boolean favorite;
    private boolean loading;
    private boolean paused;

    public static Intent newIntent(Context context, int stop) {
        return createIntent(context, stop, null);
    }

    /**
     * @param route only this route's buses are listed; null lists every route serving the stop.
     */
    public static Intent createIntent(Context context, int stop, String route) {
        Intent intent = new Intent(context, ArrivalTimes.class);
        intent.putExtra(EXTRA_STOP, stop);
        if (route != null) {
            intent.putExtra(EXTRA_ROUTE, route);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrival_times);

        stopNumber = getIntent().getIntExtra(EXTRA_STOP, 0);
        String route = getIntent().getStringExtra(EXTRA_ROUTE);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.arrivalsTitle, stopNumber));

        String url = PREDICTIONS_URL + stopNumber;
        if (route != null) {
            try {
                url += "&route=" + URLEncoder.encode(route, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                url += "&route=" + route;
            }
        }
        predictionUrl = ServerUrl.resolve(url);

        adapter = new ArrivalAdapter(this, arrivals);
        ((ListView) findViewById(R.id.arrivalsList)).setAdapter(adapter);

        arrivalsEvent = new ArrivalTimesEvent(stopNumber);
        fetchArrivals();
    }

    /**
     * Starts a download unless one is in flight; the answer comes back in onDownloadFinished.
     */
    private void fetchArrivals() {
        if (loading || isFinishing()) {
            return;
        }
        loading = true;
        new DownloadTask(this).execute(predictionUrl);
    }

    @Override
    public void onDownloadFinished(String response) {
        loading = false;
        if (isFinishing()) {
            return;
        }
        findViewById(R.id.arrivalsProgress).setVisibility(View.GONE);

        StopArrivals answer = null;
        if (response != null && !response.equals(DownloadTask.TIMEOUT)) {
            answer = parseArrivals(response);
        }
        if (answer == null) {
            showDownloadError();
            return;
        }

        arrivals.clear();
        arrivals.addAll(answer.arrivals);
        adapter.notifyDataSetChanged();
        findViewById(R.id.arrivalsList).setVisibility(arrivals.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.arrivalsEmpty).setVisibility(arrivals.isEmpty() ? View.VISIBLE : View.GONE);

        if (stopName == null && answer.name != null) {
            stopName = answer.name;
            String databaseName = BusTrackerApp.getDatabaseName(this);
            new RecentsDatabase(this, databaseName)
                    .saveRecent(stopNumber, getString(R.string.arrivalsTitle, stopNumber) + ": " + stopName);
            favorite = new FavoritesDatabase(this, databaseName).exists(stopNumber);
            invalidateOptionsMenu(); // bring in the favorite action
        }
    }

    private void showDownloadError() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.arrivalsErrorHeadline)
                .setMessage(R.string.arrivalsErrorDetail)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Reads bustime's stop answer: {@code <stop><id/><nm/><pre><rn/><fd/><v/><pt/></pre>...</stop>},
     * pt being whole minutes away. Returns null when the text is not such an answer.
     */
    static StopArrivals parseArrivals(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));

            StopArrivals answer = new StopArrivals();
            boolean isStop = false;
            String tag = null;
            Arrival arrival = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("stop".equals(tag)) {
                        isStop = true;
                    } else if ("pre".equals(tag)) {
                        arrival = new Arrival();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("pre".equals(parser.getName()) && arrival != null) {
                        answer.arrivals.add(arrival);
                        arrival = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    String text = parser.getText().trim();
                    if (arrival == null) {
                        if ("nm".equals(tag)) {
                            answer.name = StringUtils.toTitleCase(text);
                        }
                    } else if ("rn".equals(tag)) {
                        arrival.route = text;
                    } else if ("fd".equals(tag)) {
                        arrival.destination = StringUtils.toTitleCase(text);
                    } else if ("pt".equals(tag)) {
                        arrival.minutes = Integer.parseInt(text);
                    }
                }
            }
            return isStop ? answer : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.arrival_times, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.arrivalsFavorite);
        if (item != null) {
            item.setVisible(stopName != null);
            item.setTitle(favorite ? R.string.removeFavorite : R.string.addFavorite);
            item.setIcon(favorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.arrivalsRefresh) {
            arrivalsEvent.recordManualReload();
            fetchArrivals();
            return true;
        } else if (id == R.id.arrivalsFavorite) {
            toggleFavorite();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleFavorite() {
        if (stopName == null) {
            return;
        }
        FavoritesDatabase database = new FavoritesDatabase(this, BusTrackerApp.getDatabaseName(this));
        if (favorite) {
            favorite = !database.deleteFavorite(stopNumber);
        } else {
            favorite = database.insertFavorite(stopNumber, stopName);
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusTrackerApp.onActivityResumed(this);
        arrivalsEvent.resume();

        // Coming back to the screen shows fresh times.
        if (paused) {
            paused = false;
            arrivalsEvent.recordReload();
            fetchArrivals();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            arrivalsEvent.stop();
        } else {
            arrivalsEvent.pause();
            paused = true;
        }
    }

    /**
     * What one answer holds: the stop's name (null when not given) and its buses, soonest first.
     */
    static class StopArrivals {
        String name;
        final List<Arrival> arrivals = new ArrayList<>();
    }

    static class Arrival {
        String route;
        String destination;
        int minutes;
    }

    private static class ArrivalAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<Arrival> items;

        ArrivalAdapter(Context context, List<Arrival> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Arrival getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.arrival_row, parent, false);
            }
            Arrival arrival = items.get(position);
            ((TextView) convertView.findViewById(R.id.arrivalRoute)).setText(arrival.route);
            ((TextView) convertView.findViewById(R.id.arrivalDestination)).setText(arrival.destination);
            ((TextView) convertView.findViewById(R.id.arrivalMinutes))
                    .setText(convertView.getContext().getString(R.string.arrivalsMinutes, arrival.minutes));
            return convertView;
        }
    }
}
