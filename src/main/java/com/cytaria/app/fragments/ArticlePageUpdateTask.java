/*
 * Stores one fetched page of a multi-page article off the UI thread and decides whether to fetch
 * another. It advances current_page on the list row, writes the page through the contents provider
 * with an update query parameter, bumps the fragment's currentPage, then posts
 * ArticlePageNotifyTask for the next page or, after the last one, resets the row's page fields and
 * posts ArticlePageRefreshTask.
 */
package com.cytaria.app.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import com.cytaria.app.R;
import com.cytaria.app.database.ContentArticleJSON;
import com.cytaria.app.utils.UriUtils;

class ArticlePageUpdateTask implements Runnable {
    final ArticlePageCallback parent;
    final ContentArticleJSON article;

    ArticlePageUpdateTask(ArticlePageCallback parent, ContentArticleJSON article) {
        this.parent = parent;
        this.article = article;
    }

    @Override
    public void run() {
        // The activity is taken once: a fragment that the user has left since the page arrived has
        // none, and then nothing more is stored or asked for.
        final Activity activity = parent.fragment.getActivity();
        if (activity == null)
            return;
        ContentValues values = new ContentValues();
        values.put("current_page", parent.fragment.currentPage + 1);
        // For articleType 5 the filter matches rid alone; otherwise the type is added, so id 42
        // with type 2 gives "rid = 42 AND type = 2".
        activity.getContentResolver().update(UriUtils.contentUri(activity.getString(R.string.listarticles_provider)),
                values, "rid = " + parent.fragment.articleId +
                        (parent.fragment.articleType == 5 ? "" : " AND type = " + parent.fragment.articleType), null);

        Uri.Builder builder = UriUtils.contentUri(activity.getString(R.string.contents_provider)).buildUpon().appendQueryParameter("update", "");

        activity.getContentResolver().update(builder.build(), article.getContentValues(), "articleId = " + parent.fragment.articleId +
                (parent.fragment.articleType == 5 ? "" : " AND type = " + parent.fragment.articleType), null);

        parent.fragment.currentPage++;

        // With pageCount 3 and currentPage now 1, 1 < 2 and another page is requested; when
        // currentPage reaches 2 the row is marked done with current_page -1 and pages 0.
        if (parent.fragment.currentPage < parent.fragment.pageCount - 1)
            activity.runOnUiThread(new ArticlePageNotifyTask(this));
        else {
            ContentValues values2 = new ContentValues();
            values2.put("current_page", -1);
            values2.put("pages", 0);

            try {
                activity.getContentResolver().update(UriUtils.contentUri(activity.getString(R.string.listarticles_provider)),
                        values2, "rid = " + parent.fragment.articleId +
                                (parent.fragment.articleType == 5 ? "" : " AND type = " + parent.fragment.articleType), null);

                activity.runOnUiThread(new ArticlePageRefreshTask(this));
            } catch (Exception e) {
            }
        }
    }
}
