/*
 * Downloads one URL on a background thread and returns its body as a UTF-8 string to a listener on
 * the UI thread. Any failure becomes a null body, which the listener receives with the error flag
 * set, and the listener is called at most once per task.
 */
package app.data.update;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ManifestDownloadTask extends AsyncTask<URL, Void, String> {
    private FetchListener listener;

    public abstract static class FetchListener {
        public abstract void onManifestLoaded(boolean error, String data);
    }

    public ManifestDownloadTask(FetchListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Reads the whole response into memory in 4 KB chunks; the finally block closes both streams
     * on success and when an exception leaves the method.
     */
    private String downloadManifest(URL url) throws IOException {
        InputStream stream = null;
        ByteArrayOutputStream os = null;
        String data;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            // For an HTTP error status getInputStream throws an IOException, which doInBackground
            // turns into a null result.
            conn.getResponseCode();
            stream = conn.getInputStream();
            byte[] buffer = new byte[4096];
            os = new ByteArrayOutputStream();

            for(int len; (len = stream.read(buffer)) != -1; ) {
                os.write(buffer, 0, len);
            }
            byte[] bytes = os.toByteArray();
            data = new String(bytes, "UTF-8");
        } finally {
            if (stream != null) stream.close();
            if (os != null) os.close();
        }

        return data;
    }

    @Override
    protected String doInBackground(URL... params) {
        String data;
        try {
            // Only the first URL is fetched; execute with no URL throws here, and that is also
            // caught and gives null.
            data = downloadManifest(params[0]);
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    @Override
    protected void onPostExecute(String data) {
        super.onPostExecute(data);

        FetchListener dispatcher = listener;
        if (dispatcher != null) {
            dispatcher.onManifestLoaded(data == null, data);
            listener = null;
        }
    }
}
