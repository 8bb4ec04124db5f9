/*
 * Stores a downloaded article for ArticleDetailsFragment off the UI thread and then refreshes the
 * screen. It writes the list row when the post has categories, settles the post's type from the
 * stored row, records any table of contents, inserts the content and its attachments, removes the
 * id from the application's id set, and posts ArticleInsertNotifyTask to the UI thread. An
 * exception before the last step is printed and the notify task is not posted.
 */
package com.cytaria.app.fragments;

import android.content.ContentValues;
import android.database.Cursor;

import com.cytaria.app.BaseApplication;
import com.cytaria.app.R;
import com.cytaria.app.database.ContentArticleJSON;
import com.cytaria.app.database.DBHelper;
import com.cytaria.app.utils.UriUtils;
import com.cytaria.app.database.InitArticleJSON;

class ArticleInsertTask implements Runnable {
    final ArticleInsertCallback parent;
    final ContentArticleJSON article;

    ArticleInsertTask(ArticleInsertCallback parent, ContentArticleJSON article) {
        this.parent = parent;
        this.article = article;
    }

    @Override
    public void run() {
        try {
            if (article.post.categories != null)
                parent.fragment.getSherlockActivity().getContentResolver().insert(UriUtils.contentUri(parent.fragment.getString(R.string.listarticles_provider)),
                        article.post.getContentValues(parent.fragment.getSherlockActivity(), parent.fragment.articleType));
            // For articleType 5 the stored-type lookup is skipped and the post keeps its incoming
            // type; other types copy the stored row's type when a row exists.
            if (parent.fragment.articleType != 5) {
                Cursor c = DBHelper.getInstance(parent.fragment.getSherlockActivity()).getArticleById(article.post.id, -1, new String[]{"type"});
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    article.post.type = c.getShort(c.getColumnIndex("type"));
                }
                c.close();
            }
            article.post.updateIconType();
            if (article.post.customFields.index != null) {
                for (ContentValues v : article.getTableOfContents())
                    parent.fragment.getSherlockActivity().getContentResolver().insert(UriUtils.contentUri(parent.fragment.getString(R.string.tableofcontents_provider)), v);
                ContentValues values = new ContentValues();
                values.put("has_a_table_of_content", InitArticleJSON.HAS_A_TABLE_OF_CONTENTS);
                parent.fragment.getSherlockActivity().getContentResolver().update(UriUtils.contentUri(parent.fragment.getString(R.string.listarticles_provider)),
                        values, "rid = " + article.post.id, null);
            }
            parent.fragment.getSherlockActivity().getContentResolver().insert(UriUtils.contentUri(parent.fragment.getString(R.string.contents_provider)), article.getContentValues());

            // Attachments have their own try, so a failed bulk insert still lets the id be removed
            // and the notify task run.
            try {
                parent.fragment.getSherlockActivity().getContentResolver().bulkInsert(UriUtils.contentUri(parent.fragment.getString(R.string.attachments_provider)), article.post.getAttachmentsContentValues());
            } catch (Exception ignore) {
            }

            // The id is removed only after every write above, so it stays in the set until the
            // stored article is complete.
            BaseApplication.from(parent.fragment.getSherlockActivity()).getArticleIds().remove(new Integer(article.post.id));
            parent.fragment.getSherlockActivity().runOnUiThread(new ArticleInsertNotifyTask(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
