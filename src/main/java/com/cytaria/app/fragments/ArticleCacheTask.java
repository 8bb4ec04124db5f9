/*
 * Writes a prefetched article into the local providers off the UI thread. It removes the post id
 * from the application's article id set, copies the stored row's type onto the post before
 * updating its icon type, records any table of contents and flags the list row, then inserts the
 * article content.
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

class ArticleCacheTask implements Runnable {
    final ArticleCacheCallback parent;
    final ContentArticleJSON article;

    ArticleCacheTask (ArticleCacheCallback parent, ContentArticleJSON article) {
        this.parent = parent;
        this.article = article;
    }

    @Override
    public void run() {
        try {
            BaseApplication.from(parent.fragment.getSherlockActivity()).getArticleIds().remove(new Integer(article.post.id));
            // When no stored row matches this id, the post keeps the type it arrived with.
            Cursor c = DBHelper.getInstance(parent.fragment.getSherlockActivity()).getArticleById(article.post.id, -1, new String[]{"type"});
            if (c.getCount() > 0) {
                c.moveToFirst();
                article.post.type = c.getShort(c.getColumnIndex("type"));
            }
            c.close();
            article.post.updateIconType();
            // A non-null index custom field means the article has a table of contents: its entries
            // go to the table-of-contents provider and the list row with the same rid gets
            // has_a_table_of_content set.
            if (article.post.customFields.index != null) {
                for (ContentValues v : article.getTableOfContents())
                    parent.fragment.getSherlockActivity().getContentResolver().insert(UriUtils.contentUri(parent.fragment.getString(R.string.tableofcontents_provider)), v);
                ContentValues values = new ContentValues();
                values.put("has_a_table_of_content", InitArticleJSON.HAS_A_TABLE_OF_CONTENTS);
                parent.fragment.getSherlockActivity().getContentResolver().update(UriUtils.contentUri(parent.fragment.getString(R.string.listarticles_provider)),
                        values, "rid = " + article.post.id, null);
            }
            parent.fragment.getSherlockActivity().getContentResolver().insert(UriUtils.contentUri(parent.fragment.getString(R.string.contents_provider)), article.getContentValues());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
