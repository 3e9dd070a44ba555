package app.recents;

/**
 * Represents a Stop Object, which is a recent that has been saved
 */
public class Stop {
    private String label;
    private int stopId;

    public Stop(String label, int stopId) {
        this.label = label;
        this.stopId = stopId;
    }

    public int getStopId() {
        return stopId;
    }

    public String getTitle() {
        return "Stop #" + String.valueOf(stopId);
    }

    public String getName() {
        // Keeps only the text before the first "#"; a label with no "#" comes back whole, and a
        // label starting with "#" gives an empty name.
        return label.split("#")[0];
    }
}
