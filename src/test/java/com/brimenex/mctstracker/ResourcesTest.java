package com.brimenex.mctstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import com.dd.CircularProgressButton;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The resources the code names: each layout holds the views the code looks up, of the types it
 * casts them to. A plain Application keeps these checks apart from the app's start-up work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private static final int LIST = android.R.id.list;

    /** Layout, then pairs of view id and the type the code casts that view to. */
    private static final Object[][] LAYOUTS = {
            {R.layout.fragment_stop_picker, R.id.stop_number_text, EditText.class, R.id.bus_image, ImageView.class},
            {R.layout.fragment_recents, LIST, ListView.class},
            {R.layout.fragment_map_selection, LIST, ListView.class},
            {R.layout.fragment_favorites_list, LIST, ListView.class, R.id.nothingHereLabel, TextView.class,
                    R.id.favoritesAdView, AdView.class},
            {R.layout.fragment_route_picker2, R.id.routes, Spinner.class, R.id.directions, RadioGroup.class,
                    R.id.directionA, RadioButton.class, R.id.directionB, RadioButton.class, R.id.divider, View.class,
                    R.id.stopList, ListView.class, R.id.progressBar, ProgressBar.class, R.id.routePickerAdView, AdView.class},
            {R.layout.fragment_nearby_map, LIST, ListView.class, R.id.map, MapView.class,
                    R.id.progressBar111, ProgressBar.class, R.id.nearbyAdView, AdView.class},
            {R.layout.fragment_direction_input, R.id.map, MapView.class, R.id.inputBox, View.class,
                    R.id.input0, EditText.class, R.id.input1, EditText.class, R.id.suggestionList, ListView.class,
                    R.id.departButton, Button.class, R.id.routeButton, Button.class, R.id.curtain, View.class,
                    R.id.progress, ProgressBar.class},
            {R.layout.activity_selected_tracker, R.id.track_map, MapView.class, R.id.progress, ProgressBar.class,
                    R.id.space, View.class, R.id.busAdView, AdView.class},
            {R.layout.activity_selected_bus, R.id.selectedBusList, ListView.class, R.id.progressBar2, ProgressBar.class},
            {R.layout.activity_itinerary_selection, LIST, ListView.class, R.id.progress_bar, ProgressBar.class},
            {R.layout.dialog_time_picker, R.id.time_button, Button.class, R.id.date_button, Button.class,
                    R.id.now_button, Button.class, R.id.dropdown, Spinner.class},
            {R.layout.dialogue_rename_favorite, R.id.name, EditText.class},
            {R.layout.cell_favorite_list_item, R.id.favoriteTitle, TextView.class, R.id.favoriteSubtitle, TextView.class},
            {R.layout.cell_nearby_list_item, R.id.favoriteTitle, TextView.class, R.id.favoriteSubtitle, TextView.class},
            {R.layout.simple_item, R.id.nameText, TextView.class, R.id.stopText, TextView.class},
            {R.layout.cell_tracking_option, R.id.route, TextView.class, R.id.title, TextView.class},
            {R.layout.cell_place_suggestion, R.id.text1, TextView.class, R.id.text2, TextView.class,
                    R.id.progress_spinner, ProgressBar.class},
            {R.layout.cell_itin_option_item, R.id.beginAndEndTimeText, TextView.class, R.id.durationText, TextView.class,
                    R.id.walkingText, TextView.class, R.id.busRoutesText, TextView.class,
                    R.id.departureStopText, TextView.class, R.id.transfersText, TextView.class},
            {R.layout.cell_update, R.id.updateName, TextView.class, R.id.updateVersions, TextView.class,
                    R.id.download_button, CircularProgressButton.class},
    };

    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Object[] row : LAYOUTS) {
            View root = inflater.inflate((Integer) row[0], new FrameLayout(context), false);
            String layout = context.getResources().getResourceEntryName((Integer) row[0]);
            for (int i = 1; i < row.length; i += 2) {
                View view = root.findViewById((Integer) row[i]);
                String where = layout + "/" + context.getResources().getResourceEntryName((Integer) row[i]);
                assertTrue(where + " is " + view, ((Class<?>) row[i + 1]).isInstance(view));
            }
        }
        // RoutePickerFragment re-anchors the stop list with RelativeLayout rules.
        View picker = inflater.inflate(R.layout.fragment_route_picker2, new FrameLayout(context), false);
        assertTrue(picker.findViewById(R.id.stopList).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        assertTrue(inflater.inflate(R.layout.refresh_action_view, null) instanceof ImageView);
        CircularProgressButton button = (CircularProgressButton)
                inflater.inflate(R.layout.cell_update, null).findViewById(R.id.download_button);
        assertEquals("Download", button.getText().toString());
    }

    @Test
    public void mainMenuHoldsHiddenSearchFilterAndMapListActions() {
        MenuBuilder menu = new MenuBuilder(context);
        new SupportMenuInflater(context).inflate(R.menu.main, menu);
        MenuItem search = menu.findItem(R.id.favoritesSearcher);
        assertTrue(search.getActionView() instanceof SearchView);
        for (int id : new int[] {R.id.favoritesSearcher, R.id.filter, R.id.mapLister}) {
            assertFalse(menu.findItem(id).isVisible());
        }

        MenuBuilder actionMode = new MenuBuilder(context);
        new SupportMenuInflater(context).inflate(R.menu.favorites_list_context_menu, actionMode);
        assertEquals(4, actionMode.size());
        MenuBuilder bus = new MenuBuilder(context);
        new SupportMenuInflater(context).inflate(R.menu.selected_bus, bus);
        assertFalse(bus.findItem(R.id.action_refresh).isVisible());
    }

    @Test
    public void shapesTheCodeCastsAreGradientsAndPressedDiffersByColour() {
        View row = LayoutInflater.from(context).inflate(R.layout.cell_tracking_option, null);
        assertTrue(row.findViewById(R.id.route).getBackground() instanceof GradientDrawable);
        GradientDrawable plain = (GradientDrawable) context.getDrawable(R.drawable.button_route_shape);
        GradientDrawable pressed = (GradientDrawable) context.getDrawable(R.drawable.button_route_selected_shape);
        assertNotEquals(plain.getColor().getDefaultColor(), pressed.getColor().getDefaultColor());
    }
}
