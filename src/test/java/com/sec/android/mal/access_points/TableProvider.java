package com.sec.android.mal.access_points;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test provider standing for a platform provider (call log, SMS, contacts, ...): one in-memory
 * SQLite table per URI path, made on the first insert with a column per value.
 */
public class TableProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        String path = uri.getPath();
        return (path == null || path.length() <= 1 ? uri.getAuthority() : path.substring(1)).replaceAll("[^A-Za-z0-9]", "_");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mDb.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY");
        for (String key : values.keySet())
            columns.append(", ").append(key).append(values.get(key) instanceof Number ? " INTEGER" : " TEXT");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri) + " (" + columns + ")");
        long id = mDb.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
