/*
 * Collects one route read from an XML pull parser: its colour, two directions (north/east and
 * south/west) holding point segments, and a list of stops with no repeated stop numbers.
 * RouteParser.parseRoute hands the parser over at a "route" start tag. parseRoute reads "c" text
 * as the colour, and on each "dd" text it calls parseDirection, which chooses a direction by name
 * and lets RouteDirection.parsePoints read that direction's points. parsePoints calls back into
 * parseStop for each "bs" element. parseDirection sets inSouthWest and directionName, and
 * parseStop reads them, so each stop takes the side and name of the direction being parsed at that
 * moment.
 */
package bus.map;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class RouteData {

    /**
     * Nothing in this parsing fills polylines; it stays null until setPolylines is called.
     */
    private List<PolylineOptions> polylines;
    private RouteDirection southWestDirection, northEastDirection;
    public ArrayList<StopData> stops;
    /**
     * Written by parseDirection before the points are parsed, and read by parseStop to pick each
     * stop's marker hue.
     */
    private boolean inSouthWest = false;
    private String directionName;
    /**
     * An ARGB colour with full alpha, set by parseColor. It stays 0 if no "c" text is seen or if
     * decoding fails.
     */
    public int color;

    public RouteData() {
        this.southWestDirection = new RouteDirection(this);
        this.northEastDirection = new RouteDirection(this);

        this.directionName = "";
        this.stops = new ArrayList<>();
    }

    public RouteDirection getDirection(boolean southWestern) {
        return southWestern ? southWestDirection : northEastDirection;
    }

    /**
     * Starts from the event the caller is on and remembers the latest start tag name, so later
     * text is matched against it. Whitespace-only text is skipped. Returns this, possibly partly
     * filled, at the "route" end tag (in any case) or after printing any exception.
     */
    public RouteData parseRoute(XmlPullParser parser, int eventType) {
        String tag = "";

        try {
            while (true) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();

                } else if (eventType == XmlPullParser.END_TAG) {
                    String endTag = parser.getName();

                    if (endTag != null && endTag.equalsIgnoreCase("route")) {
                        return this;
                    }

                } else if (eventType == XmlPullParser.TEXT && tag != null && !parser.isWhitespace()) {

                    if (tag.equalsIgnoreCase("c")) {

                        parseColor(parser.getText());

                    } else if (tag.equalsIgnoreCase("dd")) {

                        // Stored before parseDirection runs so that parseStop can label each stop
                        // with this direction name.
                        directionName = parser.getText();
                        parseDirection(parser, eventType);
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return this;
        }
    }

    /**
     * A name equal to "east" or "north", in any case, goes to the north/east direction; every
     * other name goes to south/west. Reads the current text, then advances one event before
     * passing control to parsePoints. If the text is null, the exception is printed and no points
     * are read.
     */
    public void parseDirection(XmlPullParser xrp, int eventType) {
        try {
            String directionName = xrp.getText();
            eventType = xrp.next();

            if (directionName.equalsIgnoreCase("east") ||
                    directionName.equalsIgnoreCase("north")) {

                inSouthWest = false;
                northEastDirection.setName(directionName);
                northEastDirection.parsePoints(xrp, eventType);

            } else {
                inSouthWest = true;
                southWestDirection.setName(directionName);
                southWestDirection.parsePoints(xrp, eventType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the event that follows a "bs" start tag, plus the last coordinates parsePoints
     * has seen. Letters are stripped from "id" text before parsing, so "S1234" becomes 1234. An
     * exception leaves the stop out of the list.
     */
    public void parseStop(XmlPullParser xrp, int eventType, double lat, double lon) {
        try {
            StopData stop = new StopData(lat, lon, inSouthWest);
            String tag = "";

            while (true) {

                if (eventType == XmlPullParser.START_TAG) {

                    tag = xrp.getName();

                } else if (eventType == XmlPullParser.TEXT && tag != null && !xrp.isWhitespace()) {

                    if (tag.equalsIgnoreCase("id")) {

                        int stopNumber = Integer.parseInt(
                                xrp.getText().replaceAll("[a-zA-Z]", ""));

                        stop.setNumberAndDirection(stopNumber, directionName);

                    } else if (tag.equalsIgnoreCase("st")) {

                        stop.setName(xrp.getText());
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    String endTag = xrp.getName();

                    if (endTag != null) {
                        if (endTag.equalsIgnoreCase("bs")) {

                            // contains relies on StopData.equals, which compares stop numbers
                            // only. A stop that appears again, for example under the other
                            // direction, keeps its first entry together with that entry's hue and
                            // description.
                            if (!stops.contains(stop)) {
                                stops.add(stop);
                            }

                            return;
                        }
                    }

                }

                eventType = xrp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseColor(String c) {
        try {
            // Integer.decode accepts "#", "0x" and leading-zero octal forms. The OR forces alpha
            // to opaque, so "#FF0000" becomes 0xFFFF0000.
            color = 0xFF000000 | Integer.decode(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Each direction line shows its name and segment count, and the last line shows the stop
        // count.
        return "South/West\n" + southWestDirection.toString() +
                "\nNorth/East\n" + northEastDirection.toString() +
                "\nStops: " + stops.size();
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public void setPolylines(List<PolylineOptions> polylines) {
        this.polylines = polylines;
    }
}
