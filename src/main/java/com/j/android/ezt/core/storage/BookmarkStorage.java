/*
 * Stores each bookmarked TorrentResult as a Gson JSON string in one SQLite table keyed by the
 * result's id. SQLiteOpenHelper opens the database on first use, so the first read or write
 * creates the table through onCreate. getAll decodes rows back to objects in insertion order.
 * Transient fields such as showInstallRef are not saved and come back false.
 */
package com.j.android.ezt.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.j.android.ezt.services.entity.TorrentResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarked results, kept in SQLite in the order they were added.
 */
public class BookmarkStorage extends SQLiteOpenHelper {
    private static final String TABLE = "bookmarks";
    private final Gson gson = new Gson();

    public BookmarkStorage(Context context) {
        super(context, "bookmarks.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so one result can be stored only once.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, result TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean exists(String id) {
        // Counts matching rows rather than loading them; the id is bound as a selection argument.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "id = ?", new String[]{id}) > 0;
    }

    /**
     * Returns the number of rows deleted.
     */
    public int delete(String id) {
        return getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    /**
     * Returns the new row's id, or -1 when it could not be added.
     */
    public long insert(TorrentResult result) {
        ContentValues values = new ContentValues();
        values.put("id", result.getId());
        values.put("result", gson.toJson(result));
        // A second insert of an existing id breaks the key; SQLiteDatabase.insert reports that by
        // returning -1 and the stored row is left unchanged.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * All bookmarks, oldest first.
     */
    public List<TorrentResult> getAll() {
        List<TorrentResult> results = new ArrayList<>();
        // Ordering by SQLite's implicit rowid gives insertion order; try-with-resources closes the
        // cursor even if a row fails to parse.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"result"}, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                results.add(gson.fromJson(cursor.getString(0), TorrentResult.class));
            }
        }
        return results;
    }
}
