package tracking;

/**
 * Parameter names shared by the analytics events.
 */
public final class AnalyticsKeys {
    private AnalyticsKeys() {
    }

    public static String eventKey() {
        return "event";
    }

    public static String countKey() {
        return "count";
    }

    public static String routeKey() {
        return "route";
    }

    public static String stopNumberKey() {
        return "stop_number";
    }

    /**
     * The time a screen was shown, in milliseconds.
     */
    public static String durationKey() {
        // TrackedEvent.stop sends this value as decimal text, after leaving out the paused spans.
        return "duration";
    }
}
