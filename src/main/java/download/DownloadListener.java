package download;

/**
 * Receives the result of a DownloadTask on the UI thread.
 */
public interface DownloadListener {
    /**
     * @param response the body, null on a failed request, or DownloadTask.TIMEOUT when the server
     *                 did not answer in time.
     */
    void onDownloadFinished(String response);
}
