package tracker.ui;

/**
 * An interface to abstract some of the screen lifecycle used on the fragment.
 */
public interface ScreenLifecycle {
    /**
     * StopPickerFragment hides the soft keyboard when this is called with true.
     */
    void onVisibilityChanged(boolean isVisible);
}
