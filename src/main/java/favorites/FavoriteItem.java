/*
 * A favorite list entry holding a display title and a stop label; entries sort by title alone,
 * case-sensitively, through String.compareTo.
 */
package favorites;

class FavoriteItem implements Comparable<FavoriteItem>
{
    public FavoriteItem(String title, String subtitle)
    {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public int compareTo(FavoriteItem another)
    {
        return this.title.compareTo(another.title);
    }

    String title;
    String subtitle;

    @Override
    public String toString()
    {
        return title + " : " + subtitle;
    }
}
