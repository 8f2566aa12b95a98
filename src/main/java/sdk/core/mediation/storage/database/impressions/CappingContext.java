/*
 * Wraps an SQLite helper at schema version 1, which creates the impressions table when the
 * database is first created. Each count is a single aggregate query.
 */
package sdk.core.mediation.storage.database.impressions;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The store of past impressions (table past_impressions, timestamps in seconds) that frequency
 * limits count. Writers and readers lock on this instance.
 */
public class CappingContext {

    public final SQLiteOpenHelper dbHelper;

    public CappingContext(Context context, String databaseName) {
        this.dbHelper = new SQLiteOpenHelper(context, databaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE past_impressions (placement_id INTEGER, ad_unit_id INTEGER,"
                        + " network_id INTEGER, timestamp INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Impressions whose column (ad_unit_id or network_id) holds the id, at or after the time.
     */
    public synchronized int countImpressions(String idColumn, int id, long sinceSeconds) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // The id and time are bound as arguments, while the column name is concatenated, so it
        // must name a table column; try-with-resources closes the cursor.
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM past_impressions WHERE " + idColumn
                + " = ? AND timestamp >= ?", new String[]{String.valueOf(id), String.valueOf(sinceSeconds)})) {
            // COUNT(*) returns one row; the 0 covers a cursor with no first row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            // The database is closed after every count, so each call reopens it.
            database.close();
        }
    }
}
