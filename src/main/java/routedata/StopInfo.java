package routedata;

import java.util.List;
import java.util.Locale;

/**
 * A stop of a route direction: its display name and its stop number.
 */
public final class StopInfo {
    private final String name;
    private final int number;

    public StopInfo(String name, int number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    /**
     * True when the name contains every keyword, ignoring case; e.g. "Water St and Wisconsin Av"
     * matches "wis" and "water" but not "wis" and "state".
     */
    public boolean matchesAll(List<String> keywords) {
        // Name and keywords are lower-cased with the same locale, so the comparison ignores case.
        // An empty keyword list matches every stop.
        String lowerName = name.toLowerCase(Locale.getDefault());
        for (String keyword : keywords) {
            if (!lowerName.contains(keyword.toLowerCase(Locale.getDefault())))
                return false;
        }
        return true;
    }
}
