package model;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A stop found near the user: its number, name and position, and the routes that serve it
 * (route name → served).
 */
public class NearbyStop {
    public final int id;
    public final String name;
    public final Location location;
    public final HashMap<String, Boolean> routes;

    public NearbyStop(int id, String name, Location location, HashMap<String, Boolean> routes) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.routes = routes;
    }

    /**
     * The stop's name, e.g. "Wisconsin & 12th".
     */
    public String getTitle() {
        return name;
    }

    /**
     * The stop number and the routes serving it, e.g. "Stop #1525 - Routes 30, GOLD".
     */
    public String getSubtitle() {
        final List<String> served = new ArrayList<>();
        for (String route : routes.keySet()) {
            // Routes mapped to false or to null are left out.
            if (Boolean.TRUE.equals(routes.get(route))) {
                served.add(route);
            }
        }
        // Sorted so the text does not follow HashMap order. String order compares characters, so
        // "100" comes before "12", and "30" before "GOLD".
        Collections.sort(served);
        final StringBuilder text = new StringBuilder("Stop #").append(id);
        // With no served routes the subtitle is just "Stop #1525".
        if (!served.isEmpty()) {
            text.append(served.size() == 1 ? " - Route " : " - Routes ");
            for (int i = 0; i < served.size(); i++) {
                if (i > 0) {
                    text.append(", ");
                }
                text.append(served.get(i));
            }
        }
        return text.toString();
    }

    /**
     * True when every word occurs in the title or the subtitle, ignoring case. The words come
     * lower-cased from the list filter.
     */
    public boolean matches(String[] words) {
        // The subtitle is searched too, so the stop number ("1525" or "#1525") and the route names
        // match. Each word is lower-cased again, so callers may pass any case.
        final String text = (getTitle() + " " + getSubtitle()).toLowerCase(Locale.getDefault());
        for (String word : words) {
            if (!text.contains(word.toLowerCase(Locale.getDefault()))) {
                return false;
            }
        }
        return true;
    }
}
