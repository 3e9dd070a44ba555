package net;

/**
 * The server setting: when the system property mctstracker.server holds a base URL such as
 * "http://127.0.0.1:8080", every server URL is sent there instead, keeping its path and query.
 */
public final class ServerUrl {
    public static final String PROPERTY = "mctstracker.server";

    /**
     * Works on format strings too, e.g. "http://host/a.jsp?route=%s" gives
     * "http://127.0.0.1:8080/a.jsp?route=%s". Without the property the url is returned unchanged.
     */
    public static String resolve(String url) {
        String base = System.getProperty(PROPERTY);
        int host = (url == null) ? -1 : url.indexOf("://");
        if (base == null || base.isEmpty() || host < 0) {
            return url;
        }
        // The search starts after "://", so the scheme's slashes are skipped. With no path, the
        // result is the base alone.
        int path = url.indexOf('/', host + 3);
        return base.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }
}
