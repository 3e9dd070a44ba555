package download;

import android.os.AsyncTask;

import bus.map.ApiConfig;
import net.HttpFetcher;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

/**
 * Fetches one URL off the UI thread and hands the body to a listener held weakly.
 */
public class DownloadTask extends AsyncTask<String, Void, String> {

    /**
     * Handed to the listener in place of a body when the request timed out.
     */
    public static final String TIMEOUT = "com.example.mcts.timeout";

    /**
     * Held weakly, so a finished download is dropped once the listener is gone.
     */
    private final WeakReference<DownloadListener> listenerRef;

    public DownloadTask(DownloadListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            // Only the first URL is fetched.
            return HttpFetcher.get(urls[0], ApiConfig.getRequestTimeout());
        } catch (SocketTimeoutException te) {
            return TIMEOUT;
        } catch (Exception e) {
            // Any other failure hands back null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        DownloadListener listener = listenerRef.get();
        if (listener != null) {
            listener.onDownloadFinished(response);
        }
    }
}
