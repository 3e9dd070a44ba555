/*
 * Three static parsers walk XML text or a stream with a namespace-aware pull parser until the end
 * of the document. parseRouteLines turns a route list into rows of two text lines. parseBuses
 * turns live vehicle data into BusMarkerData. parseRoute fills a RouteData with geometry and
 * stops. On an exception, parseRouteLines and parseBuses return null, while parseRoute returns
 * whatever the RouteData had collected.
 */
package bus.map;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import routedata.RouteNameAliases;

public class RouteParser {

    /**
     * Puts every text event, except one equal to "routes" in any case, alternately into "line1"
     * and "line2" of a map. For example, texts A, B and C give the rows {line1=A, line2=B} and
     * {line1=C}.
     */
    public static List<Map<String, String>> parseRouteLines(String xmlResponse) {
        try {
            XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
            xppFactory.setNamespaceAware(true);
            XmlPullParser parser = xppFactory.newPullParser();

            StringReader xmlReader = new StringReader(xmlResponse);
            parser.setInput(xmlReader);

            int eventType = parser.getEventType();
            List<Map<String, String>> output = new ArrayList<>();

            Map<String, String> row = null;
            int lineIndex = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.TEXT) {
                    if (parser.getText().equalsIgnoreCase("routes")) {
                        eventType = parser.next();
                        continue;
                    }

                    // A row is added to output only when the next row starts; the last row is
                    // added after the loop.
                    if (lineIndex == 0) {
                        if (row != null) {
                            output.add(row);
                        }

                        row = new HashMap<>();
                    }

                    // The post-increment picks the key from the old value. The modulo that follows
                    // keeps lineIndex at 0 or 1.
                    if (lineIndex++%2 == 0) {
                        row.put("line1", parser.getText());
                    } else {
                        row.put("line2", parser.getText());
                    }

                    lineIndex %= 2;
                }

                eventType = parser.next();
            }

            // If no text was seen, row is still null here, so the result is a list holding one
            // null.
            output.add(row);

            xmlReader.close();
            return output;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception has been printed.
        return null;
    }

    /**
     * Line breaks, tabs, form feeds and whitespace between tags are removed first, so text events
     * carry only values. Field values are built up as the parser goes and become one BusMarkerData
     * at each "bus" end tag. They are not reset between buses, so a bus missing a field takes the
     * value from the previous bus. Because dn starts null, a bus with no dn before it, and no
     * earlier dn, makes the constructor throw, and the method then returns null.
     */
    public static List<BusMarkerData> parseBuses(String xmlResponse, BitmapDescriptor icon) {
        String xml = xmlResponse
                .replaceAll("[\\r\\n\\t\\f]", "")
                .replaceAll(">(\\s+)<", "><");

        try {
            List<BusMarkerData> buses = new ArrayList<>();

            XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
            xppFactory.setNamespaceAware(true);
            XmlPullParser parser = xppFactory.newPullParser();

            StringReader xmlReader = new StringReader(xml);
            parser.setInput(xmlReader);

            int eventType = parser.getEventType();
            String tag = "", rte = "", fs = "", dd = "";
            String dn = null;
            double lat = 0d, lon = 0d;
            int bus = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    // A "bus" start tag leaves tag unchanged, so tag always names the last field
                    // element opened.
                    if (!"bus".equalsIgnoreCase(name)) {
                        tag = name;
                    }

                } else if (eventType == XmlPullParser.TEXT) {
                    if (tag.equalsIgnoreCase("id")) {

                        // Keeps only digits and dots, so "#5012" becomes 5012.
                        bus = Integer.parseInt(parser.getText().replaceAll("[^0-9.]", ""));

                    } else if (tag.equalsIgnoreCase("dd")) {

                        dd = parser.getText();

                    } else if (tag.equalsIgnoreCase("fs")) {

                        fs = parser.getText();

                    } else if (tag.equalsIgnoreCase("lat")) {

                        // Keeps digits, dots and minus signs, so "-87.9 W" becomes -87.9.
                        lat = Double.parseDouble(parser.getText().replaceAll("[^0-9.-]", ""));

                    } else if (tag.equalsIgnoreCase("lon")) {

                        lon = Double.parseDouble(parser.getText().replaceAll("[^0-9.-]", ""));

                    } else if (tag.equalsIgnoreCase("rt")) {

                        rte = parser.getText();

                    } else if (tag.equalsIgnoreCase("dn")) {
                        dn = parser.getText();
                    }

                } else if (eventType == XmlPullParser.END_TAG &&
                        parser.getName().equalsIgnoreCase("bus")) {

                    // map route names to their alias, if any
                    String alias = RouteNameAliases.INSTANCE.getAlias(rte);
                    // When there is no alias, the marker title uses the route name as received.
                    if (alias == null) {
                        alias = rte;
                    }

                    buses.add(new BusMarkerData(bus, lat, lon, alias, fs, dd, dn, icon));
                }

                eventType = parser.next();
            }

            xmlReader.close();
            return buses;
        } catch (Exception e) {
            // Any exception discards the buses parsed so far.
            return null;
        }
    }

    /**
     * Passes each "route" start tag to RouteData.parseRoute, which returns at the matching end
     * tag. Several routes in one document all go into the same RouteData. Exceptions are ignored,
     * and the stream is not closed here.
     */
    public static RouteData parseRoute(InputStream in, String encoding) {
        RouteData routeData = new RouteData();

        try {
            XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
            xppFactory.setNamespaceAware(true);
            XmlPullParser parser = xppFactory.newPullParser();
            parser.setInput(in, encoding);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();

                    if (tagName.equalsIgnoreCase("route")) {
                        routeData.parseRoute(parser, eventType);
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
        }

        return routeData;
    }
}
