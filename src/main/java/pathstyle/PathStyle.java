package pathstyle;

/**
 * The bits of a leg row's path type (ListPathView): by index, 0 the trip's start, 1 a plain line,
 * 2 a transfer (boarding a bus after the first leg), 3 the trip's end. A row's type is the OR of
 * its bits.
 */
public final class PathStyle {
    /**
     * One bit per index, so flags[0] | flags[2] = 5 marks a start that is also a transfer.
     */
    public static final int[] flags = {1, 2, 4, 8};

    private PathStyle() {
    }
}
