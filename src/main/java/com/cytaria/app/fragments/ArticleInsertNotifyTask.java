/*
 * Runs on the UI thread once an article is stored: it clears the state views and shows the content
 * WebView, then, if the fragment is still attached, restarts loader 3 for an article with an index
 * and loader 1 in every case.
 */
package com.cytaria.app.fragments;

import android.view.View;

class ArticleInsertNotifyTask implements Runnable {
    final ArticleInsertTask parent;

    ArticleInsertNotifyTask(ArticleInsertTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.parent.fragment.stateContainer.removeAllViews();
        parent.parent.fragment.contentWebView.setVisibility(View.VISIBLE);
        if (parent.parent.fragment.isAdded()) {
            if (parent.article.post.customFields.index != null)
                parent.parent.fragment.getLoaderManager().restartLoader(3, null, parent.parent.fragment);
            parent.parent.fragment.getLoaderManager().restartLoader(1, null, parent.parent.fragment);
        }
    }
}
