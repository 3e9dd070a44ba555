/*
 * Turns route XML from an InputStream into RouteInfo or a StopInfo array using a pull parser
 * without namespace processing. readRoute walks root, directions, direction, stops and stop
 * elements, one method per level, each looping until the END_TAG of the element it was entered on.
 * readStops instead scans the whole document for stop elements at any depth. Every level relies on
 * the method it calls consuming its element through its END_TAG, with skip doing so for unknown
 * elements. Incomplete directions and stops are dropped, while malformed XML throws to the caller.
 */
package routedata;

import android.util.Xml;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import tracker.ui.StringUtils;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

/**
 * Parses route and stop XML documents.
 */

public final class RouteXmlParser {
    /**
     * A null namespace makes XmlPullParser.require skip the namespace check, so only event type
     * and tag name are compared.
     */
    private static final String namespace = null;

    private static RouteInfo parseRoute(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        Map<String, StopInfo[]> directions = null;
        while (parser.next() != END_TAG) {
            if (parser.getEventType() != START_TAG)
                continue;
            String tagName = parser.getName();
            if ("directions".equals(tagName)) {
                directions = parseDirections(parser);
            } else        // may be a previously unknow element
                skip(parser);

        }

        // A document with no directions element yields null; if several appear, the last one
        // parsed wins.
        if (directions == null)
            return null;

        return new RouteInfo(directions, name);
    }

    private static StopInfo[] parseStopList(XmlPullParser parser) throws IOException, XmlPullParserException {
        StopInfo[] stops = new StopInfo[0];
        // Runs to END_DOCUMENT without skipping other elements, so it descends into any wrapper
        // and collects stop elements at every depth.
        while (parser.next() != END_DOCUMENT) {
            if (parser.getEventType() != START_TAG)
                continue;
            String tagName = parser.getName();

            if ("stop".equals(tagName)) {
                StopInfo stop = parseStop(parser);
                // Stops missing a name or a parseable id come back null and are left out.
                if (stop != null)
                    stops = ArraysKt.plus(stops, stop);
            }
        }

        return stops;
    }

    private static Pair<String, StopInfo[]> parseDirection(XmlPullParser parser) throws IOException, XmlPullParserException {
        // first two elements should be the <name> and <stops> elements
        String name = null;
        StopInfo[] stops = null;
        while (parser.next() != END_TAG) {
            if (parser.getEventType() != START_TAG)
                continue;
            String tagName = parser.getName();
            if ("name".equals(tagName)) {
                name = readName(parser);
            } else if ("stops".equals(tagName)) {
                stops = parseStopsElement(parser);
            } else        // may be a previously unknow element
                skip(parser);

        }

        // A direction needs both a name and a stops element; an empty stops element still counts,
        // so a direction with no stops is kept.
        if (name == null || stops == null)
            return null;

        return new Pair<>(StringsKt.trim(name).toString(), stops);
    }

    public static StopInfo[] readStops(InputStream is) throws IOException, XmlPullParserException {
        if (is == null)
            return null;

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(is, null);
        parser.next();
        StopInfo[] stops = parseStopList(parser);
        return stops;
    }

    private static Map<String, StopInfo[]> parseDirections(XmlPullParser parser) throws IOException, XmlPullParserException {
        // LinkedHashMap keeps directions in document order, which RouteRadioController later uses
        // to decide which radio button shows each direction.
        Map<String, StopInfo[]> directions = new LinkedHashMap<>();

        while (parser.next() != END_TAG) {
            if (parser.getEventType() != START_TAG)
                continue;
            String tagName = parser.getName();
            if ("direction".equals(tagName)) {
                Pair<String, StopInfo[]> data = parseDirection(parser);
                // A repeated direction name overwrites the earlier stops but keeps the map
                // position of its first occurrence.
                if (data != null)
                    directions.put(data.getFirst(), data.getSecond());
            } else        // may be a previously unknow element
                skip(parser);
        }

        return directions;
    }

    public static RouteInfo readRoute(InputStream is, String name) throws IOException, XmlPullParserException {
        if (is == null)
            return null;

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(is, null);
        parser.next();
        return parseRoute(parser, name);
    }

    private static String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Must be called on the START_TAG of a name element and leaves the parser on its END_TAG;
        // a name with child elements makes the second require throw.
        parser.require(XmlPullParser.START_TAG, namespace, "name");

        String name = readText(parser);

        parser.require(XmlPullParser.END_TAG, namespace, "name");
        return name;
    }

    private static StopInfo parseStop(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name = null;
        Integer id = null;


        // read the child elements until the end tag of the stop
        while (parser.next() != END_TAG) {
            if (parser.getEventType() != START_TAG) {
                continue;
            }

            String tagName = parser.getName();
            if ("name".equals(tagName)) {
                name = readName(parser);
            } else if ("id".equals(tagName)) {
                id = parseStopId(parser);
            } else
                skip(parser);
        }

        if (name == null || id == null)
            return null;

        String nameDeuppercased = StringUtils.toTitleCase(name);
        return new StopInfo(nameDeuppercased, id);
    }

    private static Integer parseStopId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "id");

        String id = readText(parser);

        parser.require(XmlPullParser.END_TAG, namespace, "id");
        Integer stopId = null;
        if (id != null) {
            try {
                // split on "-" and use the last part as the numeric id
                List<String> split = StringsKt.split(id, new String[]{"-"}, false, 0);
                String lastStr = split != null ? CollectionsKt.lastOrNull(split) : null;
                // Example: "12-345" splits into ["12", "345"] and gives 345; text without a dash
                // is parsed whole; a trailing dash leaves an empty last part whose parse failure
                // is caught and gives null, as does any non-numeric part.
                stopId = lastStr != null ? Integer.parseInt(lastStr) : null;
            } catch (Exception ignored) {
            }
        }
        return stopId;
    }

    private static StopInfo[] parseStopsElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // we are expecting stop elements uncluding the start and end tag
        StopInfo[] stops = new StopInfo[0];
        // Unlike parseStopList this ends at the stops element's END_TAG and skips non-stop
        // children, so stops nested inside other elements are not collected.
        while (parser.next() != END_TAG) {
            if (parser.getEventType() != START_TAG)
                continue;

            String tagName = parser.getName();

            if ("stop".equals(tagName)) {
                StopInfo stop = parseStop(parser);
                if (stop != null)
                    stops = ArraysKt.plus(stops, stop);
            } else        // may be a previously unknow element
                skip(parser);
        }

        return stops;
    }

    // Extracts the text value of the current element.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = null;
        // With text content, nextTag moves on to the closing tag; for an empty element next()
        // already lands on the END_TAG and null is returned, which the callers' END_TAG require
        // accepts.
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        return text;
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != START_TAG) {
            throw new IllegalStateException();
        }

        // counter that handles the case of nested elements
        int depth = 1;
        // Example: entered at <a> in <a><b/></a>, depth goes 2 on <b>, 1 on </b>, 0 on </a>,
        // leaving the parser on a's END_TAG so the caller's next() moves past it.
        while (depth != 0) {
            switch (parser.next()) {
                case END_TAG:
                    depth--;
                    break;
                case START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
