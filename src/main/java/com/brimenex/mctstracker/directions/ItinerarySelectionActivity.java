/*
 * Shows the transit itineraries found for a trip and opens the chosen one in a detail screen. On a
 * fresh start it reads route parameters from the launching intent and runs a RouteLoadTask. The
 * task calls back onResultsLoaded, which hides the progress bar and then either shows an error
 * dialog that ends the activity or hands the results to the list adapter. On a state save the
 * adapter's results are written to JSON with Gson, and onCreate restores them from that JSON
 * without loading again.
 */
package com.brimenex.mctstracker.directions;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brimenex.mctstracker.R;
import com.brimenex.mctstracker.directions.models.OTPResults;

import java.lang.ref.WeakReference;

import tracking.Analytics;
import directionsloader.RouteLoadTask;
import directionsloader.RouteParams;
import com.google.gson.GsonBuilder;

/**
 * Acts as the load callback for RouteLoadTask and as the row click listener for its own list.
 */
public class ItinerarySelectionActivity extends ListActivity implements RouteLoadTask.RouteLoadListener, AdapterView.OnItemClickListener
{
    /**
     * Supplies one row per itinerary; until setResults is called, results is null and getCount
     * reports zero rows.
     */
    public static class ItineraryAdapter extends BaseAdapter
	{
        private static class ViewHolder
        {
            public TextView beginAndEndTimeText;
            public TextView durationText;
            public TextView walkingText;
            public TextView busRoutesText;
            public TextView departureStopText;
            public TextView transfersText;
        }

        private LayoutInflater inflater;
        private OTPResults results = null;
        /**
         * Held weakly so the static adapter does not keep the activity alive; once the activity is
         * gone, buildRouteText returns empty text.
         */
        private WeakReference<ItinerarySelectionActivity> activityRef;
        
        public ItineraryAdapter(ItinerarySelectionActivity activity) {
            inflater = LayoutInflater.from(activity);
            activityRef = new WeakReference<ItinerarySelectionActivity>(activity);
        }
        
        /**
         * Builds route text in which each name is followed by a space and a two-space slot, with
         * ">  " between entries; the first space of each slot becomes an icon: a bus for a named
         * route, a walking figure for a null entry. For {"12", null}, "12 " sets pos[0]=3, the
         * text grows to 8 with "  >  ", then the empty name and its space give pos[1]=9, so icons
         * sit at 3 and 9. A built result is cached on the item.
         */
        private SpannableString buildRouteText(OTPResults.Itinerary item) {
        	SpannableString result = item.styledText;
        	
        	if (result == null) {
	        	String[] routeNames = item.routeNames;
	
	        	ItinerarySelectionActivity activity = activityRef.get();
	        	
	        	// Empty text is not cached, so a later call builds the text again.
	        	if (routeNames == null || routeNames.length <= 0 || activity == null) {
	        		result = new SpannableString("");
	        	} else {
	        		
				    StringBuilder busCodesString = new StringBuilder();
				    
				    int[] pos = new int[routeNames.length];
				    
				    for (int i = 0; i < routeNames.length; i++) {
				    	
				    	final String code = routeNames[i] != null ? routeNames[i] : "";
				    	
				    	busCodesString.append(code).append(" ");
				    	// Marks the index just after the separating space, where the icon span
				    	// will cover exactly one character.
				    	pos[i] = busCodesString.length();
				    	busCodesString.append("  ");
				    	if (i < routeNames.length - 1) {
				    		busCodesString.append(">  ");
				    	}
				    }
				    
				    result = new SpannableString(busCodesString.toString());
				    
				    for (int i = 0; i < routeNames.length; i++) {
				    	
				    	ImageSpan icon = new ImageSpan(activity, routeNames[i] != null ? R.drawable.bus_icn : R.drawable.walking_person);
				    	int p = pos[i];
				    	
				    	result.setSpan(icon, p, p+1, 0);
				    }
				    
				    item.styledText = result;
	        	}
        	}
        	
        	return result;
        }
        
		public void setResults(OTPResults results) 
		{
			this.results = results;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return results == null ? 0 : results.itins.size();
		}

		@Override
		public Object getItem(int index) {
			if (results != null && index < results.itins.size()) {
				return results.itins.get(index);
			}
			return null;
		}

		/**
		 * Every row reports id 0, so onItemClick goes by position rather than id.
		 */
		@Override
		public long getItemId(int index) {
			return 0;
		}

		/**
		 * Recycles convertView and keeps its child views in the ViewHolder tag so findViewById
		 * runs only once per inflated row. results is read without a null check; getCount is zero
		 * while results is null, so no rows are requested then.
		 */
		@Override
		public View getView(int index, View convertView, ViewGroup container) 
		{
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_itin_option_item, container, false);
                holder = new ViewHolder();
                holder.beginAndEndTimeText = (TextView) convertView.findViewById(R.id.beginAndEndTimeText);
                holder.durationText = (TextView) convertView.findViewById(R.id.durationText);
                holder.walkingText = (TextView) convertView.findViewById(R.id.walkingText);
                holder.busRoutesText = (TextView) convertView.findViewById(R.id.busRoutesText);
                holder.departureStopText = (TextView) convertView.findViewById(R.id.departureStopText);
                holder.transfersText = (TextView) convertView.findViewById(R.id.transfersText);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            OTPResults.Itinerary item = results.itins.get(index);
            
            holder.beginAndEndTimeText.setText(item.startAndEndText);
            holder.durationText.setText(item.durationText);
            holder.walkingText.setText(item.walkTime);
            holder.busRoutesText.setText(buildRouteText(item));
            holder.departureStopText.setText(item.firstBusTime != null ? item.firstBusTime : "");
            holder.transfersText.setText(item.transfersText());
            
            return convertView;
		}
	}

	/**
	 * Called by RouteLoadTask and also directly by onCreate on restore, where a failed parse
	 * passes null and ends in the connection error branch.
	 */
	@Override 
	public void onResultsLoaded(OTPResults results) {
		
		findViewById(R.id.progress_bar).setVisibility(View.GONE);
		
		if (results == null ||
				results.status == OTPResults.Status2.Error) {
			showErrorDialog("Connection error", "There was a problem connecting to the internet while retrieving your directions. Check your connection and try again.");
			return;
		} else if (results.status == OTPResults.Status2.NoResults) {
			showErrorDialog("No directions found", "There were no directions found between the address you provided. Check the addresses and try again");
			return;
		}
		
		results.setBusHeaders(getResources(), this);
		
		adapter.setResults(results);
		
		// The list is shown only after results are accepted; the error branches return before this
		// line.
		getListView().setVisibility(View.VISIBLE);
	}
	
    /**
     * Skipped while the activity is finishing. Pressing OK finishes the activity, so every error
     * closes this screen.
     */
    public void showErrorDialog(String title, String message)
    {
		if (isFinishing()) return;
		
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
			        finish();
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
	}
    
	/**
	 * Created in onCreate; onSaveInstanceState reads its results field directly.
	 */
	private ItineraryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_itinerary_selection); 

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		
		adapter = new ItineraryAdapter(this);
		
		ListView listView = getListView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		String resultsJson = null;
		// onSaveInstanceState writes this key; when it is present, the saved results are parsed
		// instead of starting a new network load.
		if (savedInstanceState != null && ((resultsJson = savedInstanceState.getString("com.brimenex.mctstracker.directions.jsonKeyNinja")) != null)) 
		{
			OTPResults results = null;
			// Registers a deserializer for each nested model type, matching the serializers in
			// onSaveInstanceState. Any exception is swallowed and leaves results null.
			try {
				results = new GsonBuilder()
				.registerTypeAdapter(OTPResults.class, new OTPResults.OTPResultsDeserializer())
				.registerTypeAdapter(OTPResults.Itinerary.class, new OTPResults.Itinerary.ItineraryDeserializer())
				.registerTypeAdapter(OTPResults.Leg.class, new OTPResults.Leg.LegDeserializer())
				.registerTypeAdapter(OTPResults.BusStop.class, new OTPResults.BusStop.BusStopDeserializer())
				.create().fromJson(resultsJson, OTPResults.class);
			} catch (Exception e) {
			}
			
			onResultsLoaded(results);
		}
		else {
			Intent intent = getIntent();
			
			// The route parameters come from the caller's intent extra; this activity is passed as
			// both the task's context and its listener.
			RouteParams params = intent.getParcelableExtra("com.brimenex.mctstracker.directions.routeHelper");
			new RouteLoadTask(this, this).execute(params);
			
			// Analytics is recorded only on a fresh load, not when results are restored.
			Analytics.trackActivity(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View cell, int position, long id) 
	{
		// getItem returns null past the end of the list, so an out-of-range position does nothing.
		if (isFinishing() || position < 0) return;
		
		Object selectedItem = adapter.getItem(position);
		
		if (selectedItem != null && selectedItem instanceof OTPResults.Itinerary) 
		{
			Intent intent = new Intent(this, DirectionsActivity.class);
			// The cast relies on Itinerary being Parcelable so that it can travel as an intent
			// extra.
			intent.putExtra(DirectionsActivity.EXTRA_ITINERARY, (Parcelable) selectedItem);
			startActivity(intent);
		} 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The action bar's up button simply finishes, returning to whatever screen started this
		// one.
		if (item.getItemId() == android.R.id.home) {
			finish();
	    	return true;
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Nothing is saved before results arrive, so a recreation at that point loads again from
		// the intent. A serialization exception is swallowed and also leaves the key unset.
		if (adapter.results != null) 
		{
			String jsonStr = null;
			
			try {
				
				jsonStr = new GsonBuilder()
						.registerTypeAdapter(OTPResults.class, new OTPResults.OTPResultsSerializer())
						.registerTypeAdapter(OTPResults.Itinerary.class, new OTPResults.Itinerary.ItinerarySerializer())
						.registerTypeAdapter(OTPResults.Leg.class, new OTPResults.Leg.LegSerializer())
						.registerTypeAdapter(OTPResults.BusStop.class, new OTPResults.BusStop.BusStopSerializer())
						.create()
						.toJson(adapter.results, OTPResults.class);
				
				outState.putString("com.brimenex.mctstracker.directions.jsonKeyNinja", jsonStr);
				
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.itin_selection, menu);
		return true;
	}

}
