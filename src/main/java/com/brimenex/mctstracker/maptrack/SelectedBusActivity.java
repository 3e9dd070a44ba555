package com.brimenex.mctstracker.maptrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brimenex.mctstracker.BusTrackerApp;
import com.brimenex.mctstracker.R;

import app.analytics.BusPredictionsEvent;
import net.ServerUrl;
import tracker.ui.FragmentUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An activity showing the predictions for a single bus.
 */
public class SelectedBusActivity extends AppCompatActivity
    implements download.DownloadListener, XmlRouteParseTask.ParseResultListener {

  private ArrayList<TrackEntry> predictions;
  private PredictionAdapter adapter;

  private String predictionUrl;
  private BusPredictionsEvent predictionsEvent;
  private int busNumber;
  private String busName;

  private boolean loaded;
  private boolean loading;
  private Date pausedAt = null;
  private MenuItem refreshItem;

  public static Intent createIntent(Activity activity, final int number) {
    final Intent details = new Intent(activity, SelectedBusActivity.class);
    details.putExtra("com.mctstracker.BUS_NUMBER", number);

    // With number 12 the title is "Bus #12"; Locale.US keeps the digits ASCII.
    final String busName = String.format(Locale.US, "Bus #%d", number);
    details.putExtra("com.mctstracker.BUS_NAME", busName);

    return details;
  }

  private void showDownloadError() {
    stopRefreshAnimation();
    if (isFinishing()) {
      return;
    }
    // show an error dialog that closes the activity
    new AlertDialog.Builder(this)
        .setTitle("Download error")

        .setMessage("There was a problem fetching bus information. Please try again later")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (predictionsEvent != null) {
              predictionsEvent.stop();
            }
            finish();
          }
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
  }

  /**
   * Requests that predictions are made. sets the loading flag, which is released when the response arrives.
   */
  private void fetchPredictions() {
    // Only one download is in flight at a time; the flag is released in onDownloadFinished.
    if (loading || isFinishing()) {
      return;
    }
    loading = true;

    // A random fraction with 16 decimals is appended after "&key=" so each request URL differs,
    // for example "...&key=0.1234567890123456".
    final String url = String.format(Locale.US, "%s%.16f", predictionUrl, Math.random());
    new download.DownloadTask(this).execute(url);
  }

  public void stopRefreshAnimation() {
    if (refreshItem == null || refreshItem.getActionView() == null) {
      return;
    }
    refreshItem.getActionView()
        .clearAnimation();
    refreshItem.setActionView(null);
  }

  /**
   * Begins the animation of the refresh item (or rebuilds the menu if there is no refresh item yet,
   * or does nothing if there is a loading operation).
   */
  @SuppressLint("InflateParams")
  public void startRefreshAnimation() {
    // With no refresh item yet, the menu is rebuilt and no animation starts on this call.
    if (refreshItem == null && !isFinishing()) {
      invalidateOptionsMenu();
      return;
    }
    // An animation already spins while loading, so none is started twice.
    if (loading || isFinishing()) {
      return;
    }

    // inflate a new item.
    final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final ImageView iv = (ImageView) inflater.inflate(R.layout.refresh_action_view, null);

    // implement the rotation
    final Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
    rotation.setRepeatCount(Animation.INFINITE);
    iv.startAnimation(rotation);

    refreshItem.setActionView(iv);
  }

  @Override
  public void onDownloadFinished(final String response) {
    // Released before the parse finishes, so a refresh can start another download while the
    // previous response is still being parsed.
    loading = false;

    // A null response, an empty response and the timeout marker string all lead to the same error
    // dialog.
    if (response == null
        || response.equalsIgnoreCase(download.DownloadTask.TIMEOUT)
        || response.equalsIgnoreCase("")) {
      showDownloadError();
      return;
    }

    new XmlRouteParseTask(this, predictionsEvent).execute(response);
  }

  @Override
  public void onParsed(List<TrackEntry> track) {
    if (isFinishing()) {
      return;
    }

    // something must be wrong with the server.
    if (track == null) {
      // On a failed parse the list is emptied rather than keeping the stale predictions.
      predictions.clear();
      adapter.notifyDataSetChanged();

      showDownloadError();
      return;
    }
    else {
      predictions.clear();
      predictions.addAll(track);
      adapter.notifyDataSetChanged();
    }

    // The failure path above stops the refresh animation in showDownloadError.
    loading = false;
    stopRefreshAnimation();

    // set loaded to true.
    if (!loaded) {
      loaded = true;

      invalidateOptionsMenu(); // bring in the refresh button
      findViewById(R.id.progressBar2).setVisibility(View.GONE);
      getListView().setVisibility(View.VISIBLE);
    }
    else {
      showReloadedToast();
    }
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_selected_bus);

    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setHomeButtonEnabled(true);
    }
    this.predictions = new ArrayList<>();
    this.busName = getIntent().getStringExtra("com.mctstracker.BUS_NAME");
    this.busNumber = getIntent().getIntExtra("com.mctstracker.BUS_NUMBER", 0);
    if (busName != null && ab != null) {
      ab.setTitle(busName);
    }
    String urlFmt = "%s%d%s";
    this.predictionUrl = ServerUrl.resolve(String.format(
        Locale.US,
        urlFmt,
        "http://realtime.ridemcts.com/bustime/map/getBusPredictions.jsp?bus=",
        busNumber,
        "&key="));

    this.adapter = new PredictionAdapter(this, predictions);
    getListView().setAdapter(this.adapter);

    this.loading = false;
    this.loaded = false;

    // The download starts before predictionsEvent is created; its response handler passes
    // predictionsEvent on to the parser, which may still be null if the response came back first.
    fetchPredictions(); // begin the request.

    // set up the analytics event
    FragmentUtils.initMapsAndPlayServices(this);
    if (predictionsEvent == null) {
      predictionsEvent = new BusPredictionsEvent(busNumber);
    }
  }

  /**
   * sets up the menu using the associated layout resource found in res/menu/selected_bus.xml
   *
   * @param menu the menu to inflate into
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    this.getMenuInflater()
        .inflate(R.menu.selected_bus, menu);

    // add the menu item that exposes refreshes.
    if (loaded) {
      this.refreshItem = menu.findItem(R.id.action_refresh);
      // show the refresh button for easy viewing.
      if (refreshItem != null) {
        refreshItem.setVisible(true);
      }
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // stop the analytics event and close this screen.
        if (predictionsEvent != null) {
          predictionsEvent.stop();
        }
        this.finish();
        return true;

      case R.id.action_refresh:
        this.refreshItem = item;

        // The animation starts before fetchPredictions sets loading, because startRefreshAnimation
        // does nothing while loading is true.
        startRefreshAnimation();
        fetchPredictions();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // A pause caused by finishing is not recorded, so it cannot trigger a reload.
    if (!isFinishing()) {
      this.pausedAt = new Date();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    BusTrackerApp.onActivityResumed(this);
    if (predictionsEvent != null) {
      predictionsEvent.resume();
    }

    if (pausedAt == null || isFinishing()) {
      return;
    }

    Date now = new Date();
    // A reload happens only if the pause lasted at least 30 seconds (30 * 1000 ms).
    if (now.getTime() - pausedAt.getTime() >= 30 * 1000) {
      startRefreshAnimation();
      fetchPredictions();
    }
    // Cleared after the check, so each pause triggers at most one reload.
    pausedAt = null;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("com.mctstracker.BUS_NUMBER", busNumber);
    outState.putString("com.mctstracker.BUS_NAME", busName);
  }

  private ListView getListView() {
    return findViewById(R.id.selectedBusList);
  }

  /**
   * Display a toast telling the user that data has been reloaded, typically after a normal refresh.
   */
  private void showReloadedToast() {
    Toast.makeText(this, R.string.reloadedData, Toast.LENGTH_LONG)
        .show();
  }


  public static class PredictionAdapter extends BaseAdapter {
    private List<TrackEntry> items;
    private LayoutInflater inflater;

    public PredictionAdapter(Context context, List<TrackEntry> items) {
      inflater = LayoutInflater.from(context);
      this.items = items;
    }

    @Override
    public int getCount() {
      // A null list counts as empty.
      return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
      // Items carry no object or id, and every row is disabled, so rows cannot be selected.
      return null;
    }

    @Override
    public long getItemId(int i) {
      return 0;
    }

    public boolean isEnabled(int i) {
      return false;
    }

    public boolean areAllItemsEnabled() {
      return false;
    }

    /**
     * sets the view to show the item at the specified position in the data set list.
     *
     * @param position    the position of the item described
     * @param convertView a potential view to reuse.
     * @param parent      the parent of that view.
     * @return the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      final ViewHolder holder;

      // new view
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.cell_favorite_list_item, parent, false);
        holder = new ViewHolder();
        holder.titleView = convertView.findViewById(R.id.favoriteTitle);
        holder.subtitleView = convertView.findViewById(R.id.favoriteSubtitle);
        convertView.setTag(holder);
      }

      // repurposed view
      else {
        // Only views created above are recycled here, so the tag is always a ViewHolder.
        holder = (ViewHolder) convertView.getTag();
      }

      // fill the view with the item at this position.
      TrackEntry entry = items.get(position);

      holder.titleView.setText(entry.timestamp);
      holder.subtitleView.setText(entry.label);

      // return the view
      return convertView;
    }

    private static class ViewHolder {
      TextView titleView;
      TextView subtitleView;
    }
  }
}
