package routedata;

public class StringSanitizer {
    /**
     * Throws on a null value.
     */
    public static String stripQuotes(String value) {
        // Trims and removes double quotes, commas, single quotes and backslashes
        return value.trim().replaceAll("[\",'\\\\]", "");
    }
}
