package net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tracker.ui.StringUtils;

/**
 * Plain HTTP GET requests, run on the caller's thread.
 */
public final class HttpFetcher {

    private HttpFetcher() {
    }

    /**
     * Returns the body of a GET on url, or null on any failure (bad URL, no connection, timeout,
     * an error status).
     *
     * @param timeoutMillis the connect and read timeout, as ApiConfig.getRequestTimeout() gives it.
     */
    public static String fetch(String url, int timeoutMillis) {
        try {
            return get(url, timeoutMillis);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the body of a GET on url, read as UTF-8. A timeout throws SocketTimeoutException; an
     * error status throws the IOException of getInputStream.
     */
    public static String get(String url, int timeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The limit applies to the connect and to each read separately. A slow body can take
            // longer than timeoutMillis in all.
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("GET");

            InputStream is = connection.getInputStream();
            try {
                return StringUtils.readText(is);
            } finally {
                is.close();
            }
        } finally {
            // Runs even when getInputStream throws on an error status, so the connection is always
            // released.
            connection.disconnect();
        }
    }
}
