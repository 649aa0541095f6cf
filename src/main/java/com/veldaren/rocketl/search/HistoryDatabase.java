/*
 * Keeps a single SQLiteOpenHelper over the application context and stores one row per URL with its
 * title, visit count and last visit time. visitHistoryItem updates an existing row or inserts a
 * new one, and findItemsContaining runs a LIKE search ordered by time. An upgrade drops and
 * recreates the table, so stored history is lost on a schema version change.
 */
package com.veldaren.rocketl.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Browsing and search history, one row per URL. Callers write from worker threads, so every access
 * is synchronized.
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "history";
    private static HistoryDatabase instance;

    /**
     * Using the application context keeps the singleton from holding an activity; synchronization
     * stops two threads from each creating an instance.
     */
    public static synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private HistoryDatabase(Context context) {
        super(context, "historyManager", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE url column is what lets visitHistoryItem read an update count above zero as
        // "this URL is already known".
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, url TEXT UNIQUE, title TEXT, visits INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Records a visit: a known URL gets the new title, one more visit and the current time. */
    public synchronized void visitHistoryItem(String url, String title) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // A null title is stored as an empty string.
        values.put("title", title == null ? "" : title);
        values.put("time", System.currentTimeMillis());
        // Update first and insert only if no row matched. A first visit inserts visits = 1; a
        // second visit updates the title and time and raises visits to 2. Synchronization keeps
        // this check-then-insert from interleaving with another call on the same instance.
        if (db.update(TABLE, values, "url = ?", new String[]{url}) > 0) {
            db.execSQL("UPDATE " + TABLE + " SET visits = visits + 1 WHERE url = ?", new Object[]{url});
        } else {
            values.put("url", url);
            values.put("visits", 1);
            db.insert(TABLE, null, values);
        }
    }

    /** The most recent entries whose title or URL contains the text, newest first. */
    public synchronized List<HistoryItem> findItemsContaining(String text, int limit) {
        List<HistoryItem> items = new ArrayList<>();
        // The text goes into the LIKE pattern as given, so % and _ inside it act as wildcards. The
        // pattern is bound as an argument rather than spliced into the SQL.
        String like = "%" + text + "%";
        // limit becomes the LIMIT clause; for example, 5 returns at most the five newest matches.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"url", "title"},
                "title LIKE ? OR url LIKE ?", new String[]{like, like}, null, null, "time DESC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                items.add(new HistoryItem(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return items;
    }
}
