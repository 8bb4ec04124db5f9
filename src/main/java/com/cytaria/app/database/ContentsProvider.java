package com.cytaria.app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

public class ContentsProvider extends TableProvider {

    public ContentsProvider() {
        super(DBHelper.TABLE_CONTENTS);
    }

    /**
     * With the "rid" and "type" query parameters, the article's content joined with its article
     * row. Type "0" matches any type.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String rid = uri.getQueryParameter("rid");
        if (rid == null)
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        String type = uri.getQueryParameter("type");
        return getDatabase().rawQuery("SELECT c.content, a.title, a.date, a.author, a.url, a.pages, a.current_page"
                + " FROM contents c JOIN articles a ON a.rid = c.articleId WHERE c.articleId = ?1"
                + ("0".equals(type) ? "" : " AND c.type = ?2 AND a.type = ?2"), "0".equals(type) ? new String[] { rid } : new String[] { rid, type });
    }

    /**
     * Content inserted for an article replaces the content stored for the same articleId and type.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        delete(uri, DBHelper.CONTENT_RID + " = ? AND " + DBHelper.CONTENT_TYPE + " = ?",
                new String[] { values.getAsString(DBHelper.CONTENT_RID), values.getAsString(DBHelper.CONTENT_TYPE) });
        return super.insert(uri, values);
    }

    /**
     * With the "update" query parameter, the content given is added to the stored content.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uri.getQueryParameter("update") == null)
            return super.update(uri, values, selection, selectionArgs);
        SQLiteStatement statement = getDatabase().compileStatement("UPDATE contents SET content = content || ? WHERE " + selection);
        statement.bindString(1, values.getAsString(DBHelper.CONTENT_TEXT));
        return statement.executeUpdateDelete();
    }
}
