/*
 * Runs on the UI thread after the last page is stored: it clears the state views, shows the
 * content WebView and restarts loader 1; with a table of contents it also selects the first
 * navigation item and restarts loader 3. Any exception is swallowed.
 */
package com.cytaria.app.fragments;

import android.view.View;

class ArticlePageRefreshTask implements Runnable {
    final ArticlePageUpdateTask parent;

    ArticlePageRefreshTask(ArticlePageUpdateTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            parent.parent.fragment.stateContainer.removeAllViews();
            parent.parent.fragment.contentWebView.setVisibility(View.VISIBLE);

            parent.parent.fragment.getLoaderManager().restartLoader(1, null, parent.parent.fragment);
            if (parent.parent.fragment.hasTableOfContents) {
                parent.parent.fragment.getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(0);
                parent.parent.fragment.getLoaderManager().restartLoader(3, null, parent.parent.fragment);
            }
        } catch (Exception e) {
        }
    }
}
