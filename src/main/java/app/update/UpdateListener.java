package app.update;

/**
 * Listener callback interface for when updates are done
 */
public interface UpdateListener {
    /**
     * failed is true when the download or install did not complete.
     */
    void onDone(boolean failed);
    void onProgress(int progress);
}
