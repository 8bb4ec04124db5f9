package com.cytaria.app.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ListArticlesProvider extends TableProvider {

    public ListArticlesProvider() {
        super(DBHelper.TABLE_ARTICLES);
    }

    /**
     * An article already stored with the same rid and type is updated in place: its reading state
     * (pages, current_page and has_a_table_of_content) outlives a list load.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Cursor stored = getDatabase().query(DBHelper.TABLE_ARTICLES, new String[] { DBHelper.ARTICLE_COL_ID }, DBHelper.ARTICLE_COL_RID + " = ? AND " + DBHelper.ARTICLE_COL_TYPE + " = ?",
                new String[] { values.getAsString(DBHelper.ARTICLE_COL_RID), values.getAsString(DBHelper.ARTICLE_COL_TYPE) }, null, null, null);
        try {
            if (!stored.moveToFirst())
                return super.insert(uri, values);
            ContentValues update = new ContentValues(values);
            update.remove(DBHelper.ARTICLE_COL_PAGES);
            update.remove(DBHelper.ARTICLE_COL_CURRENT_PAGE);
            getDatabase().update(DBHelper.TABLE_ARTICLES, update, DBHelper.ARTICLE_COL_ID + " = ?", new String[] { stored.getString(0) });
            return ContentUris.withAppendedId(uri, stored.getLong(0));
        } finally {
            stored.close();
        }
    }
}
