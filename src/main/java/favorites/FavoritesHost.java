/*
 * What the favorites adapter needs from its owner: readiness checks and the database.
 */
package favorites;

public interface FavoritesHost
{
    boolean isReady();
    boolean isAdded();
    FavoritesDatabase getDatabase();
}
