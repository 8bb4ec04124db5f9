package com.cytaria.app.database;

import android.content.ContentValues;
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
        ContentValues update = new ContentValues(values);
        update.remove(DBHelper.ARTICLE_COL_PAGES);
        update.remove(DBHelper.ARTICLE_COL_CURRENT_PAGE);
        if (update(uri, update, DBHelper.ARTICLE_COL_RID + " = ? AND " + DBHelper.ARTICLE_COL_TYPE + " = ?",
                new String[] { values.getAsString(DBHelper.ARTICLE_COL_RID), values.getAsString(DBHelper.ARTICLE_COL_TYPE) }) == 0)
            return super.insert(uri, values);
        return uri;
    }
}
