/*
 * Wraps a SQLite database whose favorites table holds a stop id in _id and a stop name in name.
 * onCreate and onUpgrade are empty, so the table has to exist already in the named database file.
 * Reads build FavoriteItem objects whose title is the name decoded through StringCodec and whose
 * subtitle is the label "Stop #<id>"; deleteByLabel and renameFavorite parse such a label back
 * into the id. Insert, update and delete by id catch exceptions and report them as false, and most
 * methods close their connection before returning.
 */
package favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;

import util.StringCodec;

public class FavoritesDatabase extends SQLiteOpenHelper
{
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {

    }

    /**
     * Changes the name of the row with this id, reporting true only when exactly one row changed;
     * any exception gives false.
     */
    private boolean updateName(int id, String name)
    {
        try
        {
            SQLiteDatabase database = getWritableDatabase();
            String where = "_id = " + id;

            ContentValues contentValues = new ContentValues();
            contentValues.put("name", name);

            int result = database.update("favorites", contentValues, where, null);
            // Zero means no row has that id; two or more would mean duplicate ids.
            if(result < 2 && result > 0)
                return true;
        }
        catch(Exception ignored)
        {}

        return false;
    }

    public boolean insertFavorite(int stopId, String stopName)
    {
        // A null name is refused before the database is opened.
        if(stopName == null)
            return false;

        ContentValues values = new ContentValues();
        values.put("_id", stopId);
        values.put("name", stopName);

        SQLiteDatabase database=null;
        try
        {
            database = getWritableDatabase();
            database.insert("favorites", null, values);
        }
        catch (Exception ignored)
        {
            return false;
        }
        finally
        {
            try
            {
                if(database != null)
                    database.close();
            }
            catch(Exception ignored)
            {}
        }

        return true;
    }

    public ArrayList<FavoriteItem> getFavorites()
    {
        ArrayList<FavoriteItem> favorites = new ArrayList<>();

        String selectQuery = "SELECT * FROM favorites";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // Column 1 is read as the name and column 0 as the id, so this depends on the
                // column order of SELECT *.
                FavoriteItem item = new FavoriteItem(
                        StringCodec.decode(cursor.getString(1)),
                        "Stop #" + cursor.getString(0)
                );
                favorites.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        // Sorted by FavoriteItem.compareTo, that is by title, case-sensitively.
        Collections.sort(favorites);
        return favorites;
    }

    public boolean exists(int stopId)
    {
        String query = "SELECT * FROM favorites WHERE _id == " + stopId;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // moveToFirst is true when at least one row has this id.
        boolean isFavorite = cursor.moveToFirst();

        cursor.close();
        db.close();

        return isFavorite;
    }

    public boolean deleteFavorite(int stopId)
    {
        SQLiteDatabase db=null;
        int rowsDeleted;
        try
        {
            db = getWritableDatabase();
            rowsDeleted = db.delete("favorites", "_id = ?",
                    new String[] { Integer.toString(stopId) });
        }
        catch (Exception ignored)
        {
            return false;
        }
        finally
        {
            try
            {
                if(db != null)
                    db.close();
            }
            catch(Exception ignored)
            {}
        }

        // True only if a row with this id was removed.
        return (rowsDeleted > 0);
    }

    // Labels have the form "Stop #<id>"; the id starts after the 6-character prefix
    public boolean deleteByLabel(String label)
    {
        // E.g. "Stop #42".substring(6) gives "42". A shorter label or a non-numeric rest throws
        // here uncaught, unlike in renameFavorite.
        int stopId = Integer.parseInt(label.substring(6));

        return deleteFavorite(stopId);
    }

    public boolean renameFavorite(String label, String newName)
    {
        try
        {
            // Parse failures land in the catch below and are reported as false.
            int stopId = Integer.parseInt(label.substring(6));
            return updateName(stopId, newName);
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    public FavoritesDatabase(Context context, String name)
    {
        // Schema version 1 with the default cursor factory.
        super(context, name, null, 1);
    }
}
