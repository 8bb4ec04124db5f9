package com.cytaria.app.database;

import android.database.Cursor;
import android.net.Uri;

public class AttachmentsProvider extends TableProvider {

    public AttachmentsProvider() {
        super(DBHelper.TABLE_ATTACHMENTS);
    }

    /**
     * The attachments of the article given by the "rid" query parameter, each row with the
     * article's content.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getDatabase().rawQuery("SELECT a.*, c.content FROM attachments a JOIN contents c ON c.articleId = a.rid WHERE a.rid = ?",
                new String[] { uri.getQueryParameter("rid") });
    }
}
