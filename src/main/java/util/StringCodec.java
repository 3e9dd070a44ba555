package util;

/**
 * Reads back the stop names kept in the favorites table.
 */
public final class StringCodec {

    private StringCodec() {
    }

    /**
     * FavoritesDatabase.insertFavorite and renameFavorite write names as plain text, so the stored
     * text is the name.
     */
    public static String decode(String stored) {
        // Returns the stored text unchanged, null included.
        return stored;
    }
}
