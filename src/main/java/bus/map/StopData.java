/*
 * Describes one stop: its position, its number, a title-cased name, and a "Stop #n, direction"
 * description. toMarkerOptions turns these into a hidden marker, with a hue that depends on the
 * highlighted flag. Equality compares stop numbers only, which is what RouteData uses to drop
 * repeated stops.
 */
package bus.map;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import tracker.ui.StringUtils;

public class StopData {

    /**
     * Stays 0 until setNumberAndDirection is called.
     */
    private int stopNumber;
    private String name = null;
    private String description = null;

    private LatLng position;
    private boolean highlighted;

    public StopData(double lat, double lon, boolean highlighted) {
        this.position = new LatLng(lat, lon);
        // highlighted selects the marker hue; RouteData passes true for stops parsed under a
        // south/west direction.
        this.highlighted = highlighted;
    }

    public MarkerOptions toMarkerOptions() {
        // The marker starts invisible and 80% opaque, so whatever adds it to a map has to make it
        // visible.
        MarkerOptions option = new MarkerOptions()
                .position(getPosition())
                .title(getName())
                .snippet(getDescription())
                .draggable(false)
                .visible(false)
                .alpha(0.8f);

        // Azure for highlighted stops, red for all others.
        return highlighted ?
                option.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)) :
                option.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
    }

    @Override
    public boolean equals(Object other) {
        // Two stops with the same number are equal even if their names or positions differ.
        return other instanceof StopData && stopNumber == ((StopData) other).stopNumber;
    }

    public void setNumberAndDirection(int n, String dir) {
        stopNumber = n;
        // For number 1234, the result is "Stop #1234, " followed by the title-cased direction and
        // "bound".
        description = String.format(Locale.US, "Stop #%d, %sbound", n, StringUtils.toTitleCase(dir));
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = StringUtils.toTitleCase(name);
    }

    @Override
    public String toString() {
        return getName() + " : " + getDescription() + " : " + getPosition();
    }
}
