/*
 * Maps each ContentProvider call onto the matching SQLiteDatabase call on one table, which is
 * fixed by the subclass constructor. The database comes from the DBHelper singleton on every call.
 * Subclasses override single operations and use getDatabase for raw SQL.
 */
package com.cytaria.app.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Provider over one table of DBHelper. A "limit" query parameter limits the rows of a query. The
 * callers restart their loaders after writing, so no change is notified.
 */
public abstract class TableProvider extends ContentProvider {

    private final String table;

    TableProvider(String table) {
        this.table = table;
    }

    SQLiteDatabase getDatabase() {
        return DBHelper.getInstance(getContext()).getDatabase();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri path does not select rows, only the selection does. A missing limit parameter is
        // null, which means no limit. For example, ?limit=20 returns at most 20 rows.
        return getDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder, uri.getQueryParameter("limit"));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert gives back the uri with
        // /-1 appended rather than null.
        return ContentUris.withAppendedId(uri, getDatabase().insert(table, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(table, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase().update(table, values, selection, selectionArgs);
    }
}
