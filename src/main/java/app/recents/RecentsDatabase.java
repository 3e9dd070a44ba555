package app.recents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Database Helper which handles all inserts, deletes, and queries of the
 * recents table
 */
public class RecentsDatabase extends SQLiteOpenHelper {
    /**
     * Static, so it is shared by every helper instance in the process and lasts as long as the
     * process does.
     */
    private static int lastStopId = -1;

    public RecentsDatabase(final Context context, final String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Intentionally empty, the recents table is not created here
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Intentionally empty, no upgrade steps are performed here
    }

    /**
     * Inserts a recent into the database
     *
     * @param label  Name of Recent
     * @param stopId Stop ID number
     * @return row ID of the inserted recent, or -1 on failure
     */
    private long insertRecent(final String label, final int stopId) {
        final String name;
        // Keeps the text after the last ": ", for example "Route 30: Main St" gives "Main St"; a
        // label without ": " is stored whole.
        final String[] chunks = label.split(": ");
        name = chunks[chunks.length - 1];

        final ContentValues values = new ContentValues();
        values.put("stop_id", stopId);
        values.put("name", name);

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // Any failure is swallowed here and reported to the caller as -1.
            return db.insertOrThrow("recents", null, values);
        } catch (final Exception e) {
        } finally {
            if (db != null)
                db.close();
        }

        return -1;
    }

    /**
     * Saves a recent to the database. Deletes the recent from the database if
     * the stop already seems to be saved. This keeps duplicates from occurring
     * in the recents database
     *
     * @param stopId Stop ID Number
     * @param header Descriptive header; the text after its last ": " is stored as the name
     */
    public void saveRecent(final int stopId, final String header) {
        // Avoid inserting the same recent multiple times
        if (lastStopId == stopId)
            return;

        /*
         * Delete the current stop if it exists, then insert a fresh new record.
         * We do this so only the latest versions of each stop is saved
         */
        final boolean deleted = removeRecent(stopId);
        // If the old row could not be removed, nothing is inserted, so a failed delete never
        // leaves two rows for one stop.
        if (!deleted)
            return;

        /*
         * Save the new record in the database
         */
        final long insertState = insertRecent(header, stopId);
        if (insertState < 0)
            return;

        // Runs only after a successful insert, so the newest row is never trimmed away.
        trimRecents();

        // At this point, the stop has been saved to the recents database
        lastStopId = stopId;
    }

    /**
     * Deletes a recent from the database
     *
     * @param stopId Stop ID Number
     * @return true if the delete ran without an error
     */
    private boolean removeRecent(final int stopId) {
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            // Delete the current stop record if it exists, most recent will
            // take priority
            db.delete("recents", "stop_id = ?",
                    new String[]{Integer.toString(stopId)});

            return true;
        } catch (final Exception e) {
        } finally {
            if (db != null)
                db.close();
        }

        return false;
    }

    /**
     * Trim the recent database so only the last 15 recents are kept
     */
    private void trimRecents() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = this.getWritableDatabase();

            // Keeps the 15 highest _id values, which are the newest rows. rawQuery only compiles
            // the statement, and moveToFirst is what makes the DELETE run.
            cursor = db
                    .rawQuery(
                            "DELETE FROM recents WHERE _id NOT IN(SELECT _id FROM recents ORDER BY _id DESC LIMIT 15)",
                            null);
            cursor.moveToFirst();
        } catch (final Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();

            if (db != null)
                db.close();
        }
    }

    /**
     * Gets all Recents from the Database
     */
    public List<Stop> getRecents() {
        final List<Stop> out = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = this.getReadableDatabase();

            // Newest first, matching the trim order.
            cursor = db.rawQuery("SELECT name, stop_id FROM recents ORDER BY _id DESC", null);
            if (cursor.moveToFirst()) {
                do {
                    final String label = cursor.getString(0);
                    final int stopId = cursor.getInt(1);
                    out.add(new Stop(label, stopId));
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            // Null means the read failed, while an empty list means there are no recents; callers
            // tell the two apart.
            return null;
        } finally {
            if (cursor != null)
                cursor.close();

            if (db != null)
                db.close();
        }

        return out;
    }
}
