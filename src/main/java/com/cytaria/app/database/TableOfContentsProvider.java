/*
 * Stores table-of-contents anchors. Before each insert, it deletes any row with the same article
 * id, article type and position.
 */
package com.cytaria.app.database;

import android.content.ContentValues;
import android.net.Uri;

public class TableOfContentsProvider extends TableProvider {

    public TableOfContentsProvider() {
        super(DBHelper.TABLE_TABLE_OF_CONTENTS);
    }

    /**
     * An anchor replaces the one stored at the same position of the same article.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The article id, type and position in values become the selection arguments. They are
        // compared as strings, so all three must be present in the values.
        delete(uri, DBHelper.TABLE_CONTENTS_ARTICLE_ID + " = ? AND " + DBHelper.TABLE_CONTENTS_ARTICLE_TYPE + " = ? AND " + DBHelper.TABLE_CONTENTS_POSITION + " = ?",
                new String[] { values.getAsString(DBHelper.TABLE_CONTENTS_ARTICLE_ID), values.getAsString(DBHelper.TABLE_CONTENTS_ARTICLE_TYPE), values.getAsString(DBHelper.TABLE_CONTENTS_POSITION) });
        return super.insert(uri, values);
    }
}
