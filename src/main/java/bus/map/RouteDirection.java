/*
 * Holds one direction of a route: a name, plus a list of segments, where each segment is a list of
 * LatLng points. The points field refers to the segment being filled. RouteData.parseDirection
 * calls parsePoints, which opens a new segment, reads "lat" and "lon" text, and appends a point at
 * each "pt" end tag. It passes each "bs" element to the owning RouteData.parseStop with the latest
 * coordinates, and returns at the "pa" end tag.
 */
package bus.map;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class RouteDirection {

    private String name = null;
    private String label = null;

    private RouteData route = null;

    public List<LatLng> points;
    public List<List<LatLng>> segments = new ArrayList<>();

    public RouteDirection(RouteData route) {
        this.route = route;
    }

    /**
     * Has to run before anything is added to points. Each call adds a fresh list, so every
     * parsePoints call adds one segment.
     */
    public void startSegment() {
        points = new ArrayList<>();
        segments.add(points);
    }

    public void parsePoints(XmlPullParser xrp, int eventType) {
        startSegment();

        String tag = "";
        // Coordinates carry over between points. A "pt" missing its own lat or lon reuses the
        // previous value, or 0 if there is none yet.
        double lat = 0d, lon = 0d;

        try {
            while (true) {

                if (eventType == XmlPullParser.START_TAG) {
                    tag = xrp.getName();
                    if (tag != null && tag.equalsIgnoreCase("bs")) {
                        // parseStop consumes events up to the "bs" end tag. This loop then moves
                        // past that tag, and because tag still reads "bs", no later text is taken
                        // as lat or lon until a new start tag appears.
                        route.parseStop(xrp, xrp.next(), lat, lon);
                    }

                } else if (eventType == XmlPullParser.TEXT && tag != null && !xrp.isWhitespace()) {
                    if (tag.equalsIgnoreCase("lat")) {
                        lat = Double.parseDouble(xrp.getText());
                    } else if (tag.equalsIgnoreCase("lon")) {
                        lon = Double.parseDouble(xrp.getText());
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    String endTag = xrp.getName();

                    if (endTag != null) {
                        if (endTag.equalsIgnoreCase("pa")) {
                            return;

                        } else if (endTag.equalsIgnoreCase("pt")) {
                            points.add(new LatLng(lat, lon));
                        }

                    }
                }

                eventType = xrp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first name is kept; later calls are ignored.
     */
    public void setName(String name) {
        if (this.name == null) {
            this.name = name;
        }
    }

    @Override
    public String toString() {
        // "length" here counts segments, not points.
        return "\t" + name + ", length " + segments.size();
    }
}
