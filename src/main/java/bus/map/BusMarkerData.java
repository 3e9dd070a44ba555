/*
 * Builds the Google Maps marker options for one bus from its position, route, destination,
 * direction and compass heading code. The constructor turns the heading into degrees, rotates the
 * marker by that angle, and places the info window anchor on the icon's unit square according to
 * the same angle. It also keeps the bus number next to the marker options.
 */
package bus.map;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import tracker.ui.StringUtils;

public class BusMarkerData {

    /**
     * Holds the busNo passed to the constructor, so callers can tell which bus a marker belongs
     * to.
     */
    public int busNumber;
    public MarkerOptions marker;

    public BusMarkerData(int busNo, double lat, double lon, String route, String destination,
                         String direction, String heading, BitmapDescriptor icon) {

        // For example, "SE" gives 135 degrees, and "ESE" gives 112.5 degrees.
        float rotation = headingToDegrees(heading);

        // heading sin(theta) will rotate around 0.5 from [0, 1]
        // so 0 from [-0.5, 0.5], then negate and add 0.5 => [0, 1]
        double rot = -rotation;
        // Converts degrees to radians for Math.cos and Math.sin; the angle is negated first on the
        // line above.
        rot = rot * Math.PI / 180d;
        // With heading "N" (0 degrees), yoff is 0 and xoff is 0.5, the top centre of the icon.
        // With "E" (90 degrees), rot is -π/2, so yoff is 0.5 and xoff is 0, the middle of the left
        // edge.
        float yoff = (float) (0.5 - Math.cos(rot) * 0.5);
        float xoff = (float) (0.5 + Math.sin(rot) * 0.5);

        // Bus 123 with a direction that title-cases to "North" gets the snippet "Bus #123
        // Northbound". The title joins route and destination with " - ".
        marker = new MarkerOptions()
                .position(new LatLng(lat, lon))
                .title(String.format(Locale.US,
                        "%s - %s", route, destination))
                .snippet(String.format(Locale.US,
                        "Bus #%d %sbound", busNo, StringUtils.toTitleCase(direction).trim()))
                .rotation(rotation)
                .infoWindowAnchor(xoff, yoff)
                .icon(icon);

        busNumber = busNo;
    }

    /**
     * Maps a 16-point compass code to clockwise degrees from north, with 22.5 degrees per step.
     */
    private float headingToDegrees(String heading) {
        // heading must not be null: a switch on a null String throws NullPointerException. Codes
        // match exactly, so lower-case or unknown codes fall through to 0 (north).
        switch (heading) {
            case "N":
                return 0f;
            case "NNE":
                return 22.5f;
            case "NE":
                return 45f;
            case "ENE":
                return 67.5f;
            case "E":
                return 90f;
            case "ESE":
                return 112.5f;
            case "SE":
                return 135f;
            case "SSE":
                return 157.5f;
            case "S":
                return 180f;
            case "SSW":
                return 202.5f;
            case "SW":
                return 225f;
            case "WSW":
                return 247.5f;
            case "W":
                return 270f;
            case "WNW":
                return 292.5f;
            case "NW":
                return 315f;
            case "NNW":
                return 337.5f;
        }

        return 0f;
    }
}
