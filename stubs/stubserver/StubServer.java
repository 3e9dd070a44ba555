/*
 * Every answer is built from data read once at start. load parses the route list and each route's
 * XML into routes, directions with running path distances, stops and search places, and builds
 * both zips before the HTTP server accepts requests. handle picks a builder by path and reads the
 * clock once per request, so bus positions, arrival times and trip plans are worked out from
 * elapsed time rather than stored. Handlers run on daemon pool threads while the setters are
 * called from another thread, which is why the switches they change are volatile. A builder that
 * returns null makes reply send 404, and any exception becomes a 500 whose body is the exception
 * text.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in, for this project only, for the servers the app talks to: the bustime real-time server
 * (http://realtime.ridemcts.com/bustime/map/...), the data-update host
 * (https://updates.example/app_res/android/...) and the trip-planning and place-search services
 * (https://maps.googleapis.com/maps/api/...). One loopback port, answers by path, each computed
 * from the data set and the request (route, bus, stop, text, place, time).
 *
 * The data set is the app's own bundled map data (src/main/assets/map_routes/) with the files the
 * update to version 44 changes laid over it (stubs/stubserver/update/); make_assets.py writes both
 * from one list. Run from the project root. Buses run round and round each direction at a steady
 * speed, evenly spaced, so positions and predictions follow the clock. The app is pointed here by
 * the system property mctstracker.server (net.ServerUrl).
 */
public final class StubServer {
    private static final double BUS_SPEED = 6.0, WALK_SPEED = 1.3; // metres a second
    private static final int BUSES_PER_DIRECTION = 2;
    /** Bustime's names for the named lines (RouteLoader's short names). */
    private static final Map<String, String> SERVER_NAMES = Map.of("GOLD", "GOL", "BLUE", "BLU", "GREEN", "GRE");
    private static final String CITY = "Milwaukee, WI, USA";
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private static final String XML = "text/xml; charset=UTF-8", JSON = "application/json; charset=UTF-8";

    private record Stop(int id, String name, double lat, double lng) {
    }

    private record Place(String id, String name, double lat, double lng) {
    }

    private record Route(String name, String title, int index, List<Direction> directions) {
        String serverName() {
            return SERVER_NAMES.getOrDefault(name, name);
        }

        boolean isCalled(String other) {
            return name.equalsIgnoreCase(other) || serverName().equalsIgnoreCase(other);
        }
    }

    /** One direction: its path as {lat, lng, metres from the start} and its stops in order. */
    private record Direction(Route route, String name, int index, List<double[]> path, List<Stop> stops,
                             List<Double> stopAt) {
        double length() {
            return path.get(path.size() - 1)[2];
        }

        String destination() {
            return stops.get(stops.size() - 1).name;
        }

        /** Where bus k is, in metres along the path, at time t (epoch seconds). */
        double busAt(int k, double t) {
            return mod(t * BUS_SPEED + k * length() / BUSES_PER_DIRECTION + route.index * 1000 + index * 500, length());
        }

        int busId(int k) {
            return 5100 + 10 * route.index + BUSES_PER_DIRECTION * index + k;
        }

        /**
         * Seconds until the next bus reaches the point pos (metres) after time t (ahead = 1), or
         * since the last bus passed it before t (ahead = -1).
         */
        double gap(double pos, double t, int ahead) {
            double best = Double.MAX_VALUE;
            for (int k = 0; k < BUSES_PER_DIRECTION; k++) {
                best = Math.min(best, mod(ahead * (pos - busAt(k, t)), length()) / BUS_SPEED);
            }
            return best;
        }

        /** {lat, lng, heading in degrees} at metres s along the path. */
        double[] pointAt(double s) {
            for (int i = 1; i < path.size(); i++) {
                double[] a = path.get(i - 1), b = path.get(i);
                if (s <= b[2] || i == path.size() - 1) {
                    double f = b[2] > a[2] ? Math.min(1, (s - a[2]) / (b[2] - a[2])) : 0;
                    double heading = Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0]));
                    return new double[]{a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]), mod(heading, 360)};
                }
            }
            return new double[]{path.get(0)[0], path.get(0)[1], 0};
        }

        /** The path between two distances, both ends included. */
        List<double[]> pathBetween(double from, double to) {
            return path.stream().filter(p -> p[2] >= from - 0.01 && p[2] <= to + 0.01).toList();
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Map<Integer, Stop> stopsById = new LinkedHashMap<>();
    private final List<Place> places = new ArrayList<>();
    private final Map<String, byte[]> mapFiles = new TreeMap<>();
    private byte[] mapZip, dbZip;
    private HttpServer http;
    private ExecutorService executor;

    private volatile int updateVersion = 44;
    private volatile boolean badHash, brokenZip;
    private volatile long downloadDelay;
    private volatile boolean busesRunning = true;

    /** Starts the server on a free loopback port. */
    public static StubServer start() {
        try {
            StubServer server = new StubServer();
            server.load();
            server.executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.http.createContext("/", server::handle);
            server.http.setExecutor(server.executor);
            server.http.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start (run from the project root)", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The version v2.json offers for maps and stops (default 44; the app ships 43). */
    public void setUpdateVersion(int version) {
        updateVersion = version;
    }

    /** When set, v2.json gives SHA-1 sums that do not match the zips served. */
    public void setBadHash(boolean bad) {
        badHash = bad;
    }

    /** When set, each zip is cut in half (v2.json gives the SHA-1 of the cut bytes), so unzipping fails. */
    public void setBrokenZip(boolean broken) {
        brokenZip = broken;
    }

    /** Holds each zip download back this long, so a download can be cancelled meanwhile. */
    public void setDownloadDelay(long millis) {
        downloadDelay = millis;
    }

    /** When cleared, no bus runs on any route (as late at night): each route's bus list is empty. */
    public void setBusesRunning(boolean running) {
        busesRunning = running;
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start();
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    // ---- data ----

    private void load() throws Exception {
        File[] bundled = new File("src/main/assets/map_routes").listFiles();
        File update = new File("stubs/stubserver/update");
        for (File f : bundled) {
            mapFiles.put(f.getName(), Files.readAllBytes(f.toPath()));
        }
        for (File f : update.listFiles()) {
            if (f.getName().endsWith(".mp3")) {
                mapFiles.put(f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
        NodeList rows = xml(mapFiles.get("map_routes.mp3")).getElementsByTagName("r");
        for (int r = 0; r < rows.getLength(); r++) {
            Element row = (Element) rows.item(r);
            Route route = new Route(text(row, "n"), text(row, "t"), r, new ArrayList<>());
            routes.add(route);
            NodeList pas = xml(mapFiles.get(route.name + ".mp3")).getElementsByTagName("pa");
            for (int d = 0; d < pas.getLength(); d++) {
                Element pa = (Element) pas.item(d);
                Direction direction = new Direction(route, text(pa, "dd"), d, new ArrayList<>(), new ArrayList<>(),
                        new ArrayList<>());
                route.directions.add(direction);
                NodeList pts = pa.getElementsByTagName("pt");
                for (int i = 0; i < pts.getLength(); i++) {
                    Element pt = (Element) pts.item(i);
                    double lat = Double.parseDouble(text(pt, "lat")), lng = Double.parseDouble(text(pt, "lon"));
                    double[] last = direction.path.isEmpty() ? null : direction.path.get(direction.path.size() - 1);
                    double at = last == null ? 0 : last[2] + distance(last[0], last[1], lat, lng);
                    direction.path.add(new double[]{lat, lng, at});
                    if (pt.getElementsByTagName("bs").getLength() > 0) {
                        Stop stop = new Stop(Integer.parseInt(text(pt, "id")), titleCase(text(pt, "st")), lat, lng);
                        stopsById.putIfAbsent(stop.id, stop);
                        direction.stops.add(stop);
                        direction.stopAt.add(at);
                    }
                }
            }
        }
        // Places to search for: each stop name once, and a few landmarks.
        Map<String, Stop> byName = new LinkedHashMap<>();
        stopsById.values().forEach(s -> byName.putIfAbsent(s.name, s));
        byName.values().forEach(s -> places.add(new Place("stop-" + s.id, s.name, s.lat, s.lng)));
        Object[][] landmarks = {{"Milwaukee Public Museum", 43.0405, -87.9213}, {"Fiserv Forum", 43.0451, -87.9172},
                {"Marquette University", 43.0383, -87.9297}, {"Milwaukee Art Museum", 43.0400, -87.8970},
                {"Milwaukee Intermodal Station", 43.0345, -87.9172}, {"Milwaukee City Hall", 43.0415, -87.9097},
                {"Harley-Davidson Museum", 43.0319, -87.9166}};
        for (int i = 0; i < landmarks.length; i++) {
            places.add(new Place("place-" + (i + 1), (String) landmarks[i][0], (Double) landmarks[i][1], (Double) landmarks[i][2]));
        }
        Map<String, byte[]> maps = new LinkedHashMap<>();
        maps.put("maps/", null);
        mapFiles.forEach((name, bytes) -> maps.put("maps/" + name, bytes));
        mapZip = zip(maps);
        dbZip = zip(Map.of("stop_info.db", Files.readAllBytes(new File(update, "stop_info.db").toPath())));
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            double now = System.currentTimeMillis() / 1000.0;
            switch (exchange.getRequestURI().getPath()) {
                case "/bustime/map/getBusesForRoute.jsp" -> reply(exchange, XML, buses(q.get("route"), now));
                case "/bustime/map/getBusPredictions.jsp" -> reply(exchange, XML, busPredictions(q.get("bus"), now));
                case "/bustime/map/getStopPredictions.jsp" -> reply(exchange, XML, stopPredictions(q.get("stop"), q.get("route"), now));
                case "/bustime/map/getRouteDirectionsStops.jsp" -> reply(exchange, XML, routeDirections(q.get("route")));
                case "/bustime/map/getRouteStops.jsp" -> reply(exchange, XML, routeStops(q.get("route"), q.get("direction")));
                case "/app_res/android/v2.json" -> reply(exchange, JSON, manifest());
                case "/app_res/android/map.zip" -> replyZip(exchange, mapZip);
                case "/app_res/android/db.zip" -> replyZip(exchange, dbZip);
                case "/maps/api/directions/json" -> reply(exchange, JSON, plan(q, now));
                case "/maps/api/place/autocomplete/json" -> reply(exchange, JSON, autocomplete(q));
                case "/maps/api/place/details/json" -> reply(exchange, JSON, details(q.get("place_id")));
                default -> reply(exchange, XML, null);
            }
        } catch (Exception e) {
            send(exchange, 500, XML, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Buses on a route by bustime's name (GOL, not GOLD); an unknown route has none. */
    private String buses(String name, double now) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><buses>");
        for (Route route : routes) {
            if (!busesRunning || !route.serverName().equals(name)) {
                continue;
            }
            for (Direction d : route.directions) {
                for (int k = 0; k < BUSES_PER_DIRECTION; k++) {
                    double[] p = d.pointAt(d.busAt(k, now));
                    xml.append("<bus><id>").append(d.busId(k)).append("</id><rt>").append(route.serverName())
                            .append("</rt><dd>").append(d.name).append("</dd><dn>")
                            .append(COMPASS[(int) Math.round(p[2] / 22.5) % 16]).append("</dn><lat>")
                            .append(fmt(p[0])).append("</lat><lon>").append(fmt(p[1])).append("</lon><fs>")
                            .append(esc(d.destination())).append("</fs></bus>");
                }
            }
        }
        return xml.append("</buses>").toString();
    }

    /** The stops still ahead of one bus on its trip: pt the stop, st the time (yyyyMMdd HH:mm). */
    private String busPredictions(String bus, double now) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.US);
        for (Route route : routes) {
            for (Direction d : route.directions) {
                for (int k = 0; k < BUSES_PER_DIRECTION; k++) {
                    if (!String.valueOf(d.busId(k)).equals(bus)) {
                        continue;
                    }
                    double at = d.busAt(k, now);
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><bustime-response><bus><id>")
                            .append(bus).append("</id><rt>").append(route.serverName()).append("</rt>");
                    for (int i = 0; i < d.stops.size(); i++) {
                        if (d.stopAt.get(i) >= at) {
                            long when = (long) ((now + (d.stopAt.get(i) - at) / BUS_SPEED) * 1000);
                            xml.append("<pre><pt>").append(esc(d.stops.get(i).name.toUpperCase(Locale.US)))
                                    .append("</pt><st>").append(format.format(new Date(when))).append("</st></pre>");
                        }
                    }
                    return xml.append("</bus></bustime-response>").toString();
                }
            }
        }
        return null;
    }

    /** Arrivals at a stop, soonest first, for every route or the one asked for (either name). */
    private String stopPredictions(String stopText, String routeName, double now) {
        Stop stop = stopText != null && stopText.matches("\\d+") ? stopsById.get(Integer.parseInt(stopText)) : null;
        if (stop == null) {
            return null;
        }
        List<Object[]> arrivals = new ArrayList<>(); // minutes, route, destination, bus
        for (Route route : routes) {
            for (Direction d : route.directions) {
                int i = d.stops.stream().map(Stop::id).toList().indexOf(stop.id);
                if (i < 0 || (routeName != null && !route.isCalled(routeName))) {
                    continue;
                }
                for (int k = 0; k < BUSES_PER_DIRECTION; k++) {
                    int minutes = (int) (mod(d.stopAt.get(i) - d.busAt(k, now), d.length()) / BUS_SPEED / 60);
                    arrivals.add(new Object[]{minutes, route.serverName(), d.destination(), d.busId(k)});
                }
            }
        }
        arrivals.sort(Comparator.comparingInt(a -> (Integer) a[0]));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><stop><id>").append(stop.id).append("</id><nm>")
                .append(esc(stop.name.toUpperCase(Locale.US))).append("</nm>");
        for (Object[] a : arrivals) {
            xml.append("<pre><rn>").append(a[1]).append("</rn><fd>").append(esc((String) a[2]))
                    .append("</fd><v>").append(a[3]).append("</v><pt>").append(a[0]).append("</pt></pre>");
        }
        return xml.append("</stop>").toString();
    }

    private Route route(String name) {
        return routes.stream().filter(r -> r.isCalled(name)).findFirst().orElse(null);
    }

    /** A route's directions with their stops, as RouteXmlParser.readRoute reads them. */
    private String routeDirections(String name) {
        Route route = name == null ? null : route(name);
        if (route == null) {
            return null;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><route><name>").append(route.serverName())
                .append("</name><directions>");
        for (Direction d : route.directions) {
            xml.append("<direction><name>").append(d.name).append("</name>").append(stopList(d)).append("</direction>");
        }
        return xml.append("</directions></route>").toString();
    }

    /** One direction's stops, as RouteXmlParser.readStops reads them. */
    private String routeStops(String name, String direction) {
        Route route = name == null ? null : route(name);
        for (Direction d : route == null ? List.<Direction>of() : route.directions) {
            if (d.name.equalsIgnoreCase(direction)) {
                return "<?xml version=\"1.0\"?>" + stopList(d);
            }
        }
        return null;
    }

    private static String stopList(Direction d) {
        StringBuilder xml = new StringBuilder("<stops>");
        for (Stop s : d.stops) {
            xml.append("<stop><id>").append(s.id).append("</id><name>").append(esc(s.name.toUpperCase(Locale.US)))
                    .append("</name></stop>");
        }
        return xml.append("</stops>").toString();
    }

    // ---- updates ----

    private byte[] served(byte[] zip) {
        return brokenZip ? Arrays.copyOf(zip, zip.length / 2) : zip;
    }

    private String manifest() throws Exception {
        String salt = badHash ? "x" : "";
        return "{\"m\":" + updateVersion + ",\"m_sha1\":\"" + sha1(served(mapZip), salt) + "\",\"d\":" + updateVersion
                + ",\"d_sha1\":\"" + sha1(served(dbZip), salt) + "\"}";
    }

    private void replyZip(HttpExchange exchange, byte[] zip) throws Exception {
        Thread.sleep(downloadDelay);
        send(exchange, 200, "application/zip", served(zip));
    }

    private static String sha1(byte[] bytes, String salt) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(bytes);
        return HexFormat.of().formatHex(digest.digest(salt.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                if (entry.getValue() != null) {
                    zip.write(entry.getValue());
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- trip planning ----

    /** Riding one direction from stop i to stop j. */
    private record Ride(Direction d, int i, int j) {
        Stop from() {
            return d.stops.get(i);
        }

        Stop to() {
            return d.stops.get(j);
        }

        double seconds() {
            return (d.stopAt.get(j) - d.stopAt.get(i)) / BUS_SPEED;
        }
    }

    /**
     * One or two rides with walks before, between and after them; times in epoch seconds. The cost
     * (walking and riding seconds, 5 minutes a transfer) picks the stops, the clock the buses.
     */
    private static final class Trip {
        final List<Ride> rides;
        final double[] from, to;
        final long[] walks; // before each ride, and after the last
        final long[] board, alight;
        double walked, cost;

        Trip(List<Ride> rides, double[] from, double[] to) {
            int n = rides.size();
            this.rides = rides;
            this.from = from;
            this.to = to;
            walks = new long[n + 1];
            board = new long[n];
            alight = new long[n];
            cost = 300 * (n - 1);
            for (int r = 0; r <= n; r++) {
                double[] a = r == 0 ? from : point(rides.get(r - 1).to()), b = r == n ? to : point(rides.get(r).from());
                walked += distance(a[0], a[1], b[0], b[1]);
                walks[r] = Math.round(distance(a[0], a[1], b[0], b[1]) / WALK_SPEED);
                cost += walks[r] + (r < n ? rides.get(r).seconds() : 0);
            }
        }

        /** Takes the first buses after leaving at time, or the last ones that arrive by it. */
        Trip schedule(double time, boolean arriveBy) {
            int n = rides.size();
            double t = arriveBy ? time - walks[n] : time;
            for (int k = 0; k < n; k++) {
                int r = arriveBy ? n - 1 - k : k;
                Ride ride = rides.get(r);
                double at = ride.d.stopAt.get(ride.i), latest = t - ride.seconds();
                board[r] = Math.round(arriveBy ? latest - ride.d.gap(at, latest, -1)
                        : t + walks[r] + ride.d.gap(at, t + walks[r], 1));
                alight[r] = board[r] + Math.round(ride.seconds());
                t = arriveBy ? board[r] - walks[r] : alight[r];
            }
            return this;
        }

        long start() {
            return board[0] - walks[0];
        }

        long end() {
            return alight[alight.length - 1] + walks[walks.length - 1];
        }

        String key() {
            return rides.stream().map(r -> r.d.route.name).toList().toString();
        }
    }

    private static double[] point(Stop s) {
        return new double[]{s.lat, s.lng};
    }

    /**
     * Up to three trips on different routes, soonest arrival first (latest start first when
     * arriving by a time): one ride, or two with a walk of at most 250 m between when that costs
     * less than any one ride. Walking all the way when no trip walks less than that.
     */
    private String plan(Map<String, String> q, double now) {
        // Origin and destination are read only as "lat,lng" text, and anything else gives
        // INVALID_REQUEST here, whereas the Directions API also accepts addresses and place IDs.
        // The key, mode and alternatives parameters are never read.
        double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
        if (from == null || to == null) {
            return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        }
        boolean arriveBy = q.containsKey("arrival_time");
        String timeText = q.get(arriveBy ? "arrival_time" : "departure_time");
        double time = timeText == null || "now".equals(timeText) ? now : Double.parseDouble(timeText);
        double direct = distance(from[0], from[1], to[0], to[1]);
        List<Direction> directions = routes.stream().flatMap(r -> r.directions.stream()).toList();
        Map<String, Trip> singles = new LinkedHashMap<>(), transfers = new LinkedHashMap<>();
        for (Direction d : directions) {
            for (int i = 0; i < d.stops.size(); i++) {
                for (int x = i + 1; x < d.stops.size(); x++) {
                    keepCheapest(singles, new Trip(List.of(new Ride(d, i, x)), from, to), direct);
                    for (Direction e : directions) {
                        for (int y = 0; y < e.stops.size(); y++) {
                            Stop off = d.stops.get(x), on = e.stops.get(y);
                            if (e.route == d.route || distance(off.lat, off.lng, on.lat, on.lng) > 250) {
                                continue;
                            }
                            for (int j = y + 1; j < e.stops.size(); j++) {
                                keepCheapest(transfers, new Trip(List.of(new Ride(d, i, x), new Ride(e, y, j)), from, to), direct);
                            }
                        }
                    }
                }
            }
        }
        double cheapest = singles.values().stream().mapToDouble(t -> t.cost).min().orElse(Double.MAX_VALUE);
        List<Trip> trips = new ArrayList<>(singles.values());
        transfers.values().stream().filter(t -> t.cost < cheapest).forEach(trips::add);
        trips.forEach(t -> t.schedule(time, arriveBy));
        trips.sort(arriveBy ? Comparator.comparingLong(Trip::start).reversed() : Comparator.comparingLong(Trip::end));
        List<String> json = new ArrayList<>();
        // Up to three routes come back even when alternatives=true is not sent, while the
        // Directions API returns a single route unless alternatives are asked for.
        for (Trip trip : trips.subList(0, Math.min(3, trips.size()))) {
            json.add(tripJson(trip));
        }
        if (json.isEmpty()) {
            long walk = Math.round(direct / WALK_SPEED), start = Math.round(arriveBy ? time - walk : time);
            json.add(routeJson("Walk", start, start + walk, List.of(walkStep(from, to, "Walk to destination", walk)),
                    List.of(from, to)));
        }
        return "{\"status\":\"OK\",\"routes\":[" + String.join(",", json) + "]}";
    }

    /** Keeps the cheapest trip for each list of routes, of those that walk less than the whole way. */
    private static void keepCheapest(Map<String, Trip> trips, Trip trip, double direct) {
        Trip other = trips.get(trip.key());
        if (trip.walked < direct && (other == null || trip.cost < other.cost)) {
            trips.put(trip.key(), trip);
        }
    }

    private String tripJson(Trip trip) {
        List<String> steps = new ArrayList<>();
        List<double[]> all = new ArrayList<>(List.of(trip.from));
        double[] here = trip.from;
        for (int r = 0; r < trip.rides.size(); r++) {
            Ride ride = trip.rides.get(r);
            Direction d = ride.d;
            if (trip.walks[r] > 0) {
                steps.add(walkStep(here, point(ride.from()), "Walk to " + ride.from().name, trip.walks[r]));
            }
            List<double[]> path = d.pathBetween(d.stopAt.get(ride.i), d.stopAt.get(ride.j));
            steps.add("{\"travel_mode\":\"TRANSIT\",\"html_instructions\":" + quote("Bus towards " + d.destination())
                    + measures(d.stopAt.get(ride.j) - d.stopAt.get(ride.i), trip.alight[r] - trip.board[r])
                    + ",\"polyline\":{\"points\":" + quote(encode(path)) + "},\"transit_details\":{\"departure_stop\":"
                    + stopJson(ride.from()) + ",\"arrival_stop\":" + stopJson(ride.to()) + ",\"departure_time\":"
                    + timeJson(trip.board[r]) + ",\"arrival_time\":" + timeJson(trip.alight[r]) + ",\"headsign\":"
                    + quote(d.destination()) + ",\"num_stops\":" + (ride.j - ride.i) + ",\"line\":{\"short_name\":"
                    + quote(d.route.name) + ",\"name\":" + quote(d.route.title) + ",\"vehicle\":{\"type\":\"BUS\"}}}}");
            all.addAll(path);
            here = point(ride.to());
        }
        if (trip.walks[trip.rides.size()] > 0) {
            steps.add(walkStep(here, trip.to, "Walk to destination", trip.walks[trip.rides.size()]));
        }
        all.add(trip.to);
        String summary = trip.rides.stream().map(r -> r.d.route.name).reduce((a, b) -> a + ", " + b).orElse("");
        return routeJson(summary, trip.start(), trip.end(), steps, all);
    }

    private static String routeJson(String summary, long start, long end, List<String> steps, List<double[]> points) {
        return "{\"summary\":" + quote(summary) + ",\"overview_polyline\":{\"points\":" + quote(encode(points))
                + "},\"legs\":[{\"departure_time\":" + timeJson(start) + ",\"arrival_time\":" + timeJson(end)
                + ",\"duration\":{\"value\":" + (end - start) + "},\"steps\":[" + String.join(",", steps) + "]}]}";
    }

    private static String walkStep(double[] from, double[] to, String instructions, long seconds) {
        return "{\"travel_mode\":\"WALKING\",\"html_instructions\":" + quote(instructions)
                + measures(distance(from[0], from[1], to[0], to[1]), seconds)
                + ",\"polyline\":{\"points\":" + quote(encode(List.of(from, to))) + "}}";
    }

    private static String measures(double metres, long seconds) {
        // The duration text always reads "N mins", rounded up to whole minutes, even when N is 1,
        // where the Directions API writes "1 min".
        return String.format(Locale.US, ",\"distance\":{\"value\":%d,\"text\":\"%.1f mi\"},\"duration\":{\"value\":%d,"
                + "\"text\":\"%d mins\"}", Math.round(metres), metres / 1609.34, seconds, (seconds + 59) / 60);
    }

    private static String stopJson(Stop s) {
        return "{\"name\":" + quote(s.name) + ",\"location\":{\"lat\":" + fmt(s.lat) + ",\"lng\":" + fmt(s.lng) + "}}";
    }

    private static String timeJson(long seconds) {
        // A time here has only a value and a text, formatted in the JVM's default time zone, while
        // the Directions API's time objects also carry a time_zone field and use the local time
        // zone of the place.
        return "{\"value\":" + seconds + ",\"text\":" + quote(new SimpleDateFormat("h:mm a", Locale.US)
                .format(new Date(seconds * 1000))) + "}";
    }

    /** Google's encoded polyline: each coordinate as a zigzag delta in 1e-5 degrees, 5 bits a char. */
    private static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    // ---- place search ----

    /** Places whose names hold the text, nearest to location first, within radius metres. */
    private String autocomplete(Map<String, String> q) {
        String input = q.getOrDefault("input", "").trim().toLowerCase(Locale.US);
        double[] at = latLng(q.get("location"));
        // Here radius drops every place farther than radius metres from location. In the Places
        // Autocomplete API, location and radius only bias the results unless strictbounds is also
        // sent. No key is checked.
        double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : Double.MAX_VALUE;
        List<String> found = places.stream()
                .filter(p -> !input.isEmpty() && p.name.toLowerCase(Locale.US).contains(input))
                .filter(p -> at == null || distance(at[0], at[1], p.lat, p.lng) <= radius)
                .sorted(Comparator.comparingDouble(p -> at == null ? 0 : distance(at[0], at[1], p.lat, p.lng)))
                .limit(5)
                .map(p -> "{\"place_id\":" + quote(p.id) + ",\"description\":" + quote(p.name + ", " + CITY)
                        + ",\"structured_formatting\":{\"main_text\":" + quote(p.name) + ",\"secondary_text\":"
                        + quote(CITY) + "}}")
                .toList();
        return "{\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\",\"predictions\":["
                + String.join(",", found) + "]}";
    }

    private String details(String id) {
        for (Place p : places) {
            if (p.id.equals(id)) {
                return "{\"status\":\"OK\",\"result\":{\"place_id\":" + quote(p.id) + ",\"name\":" + quote(p.name)
                        + ",\"formatted_address\":" + quote(p.name + ", " + CITY) + ",\"geometry\":{\"location\":{\"lat\":"
                        + fmt(p.lat) + ",\"lng\":" + fmt(p.lng) + "}}}}";
            }
        }
        return "{\"status\":\"NOT_FOUND\"}";
    }

    // ---- helpers ----

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        if (body == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static double[] latLng(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static org.w3c.dom.Document xml(byte[] bytes) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent();
    }

    /** "WISCONSIN & 12TH" gives "Wisconsin & 12th". */
    private static String titleCase(String s) {
        StringBuilder out = new StringBuilder();
        boolean wordStart = true;
        for (char c : s.toLowerCase(Locale.US).toCharArray()) {
            out.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = c == ' ';
        }
        return out.toString();
    }

    /** Metres between two points (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static double mod(double x, double m) {
        return ((x % m) + m) % m;
    }

    private static String fmt(double d) {
        return String.format(Locale.US, "%.6f", d);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }
}
