/*
 * Receives a prefetched article from RoboSpice for a list fragment and, while the fragment is
 * attached and the response holds a post, stores it through an ArticleCacheTask on a new thread;
 * failures are ignored.
 */
package com.cytaria.app.fragments;

import com.cytaria.app.database.ContentArticleJSON;

class ArticleCacheCallback implements com.octo.android.robospice.request.listener.RequestListener<ContentArticleJSON> {
    final ListArticlesFragment fragment;

    ArticleCacheCallback(ListArticlesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) { }

    @Override
    public void onRequestSuccess(ContentArticleJSON article) {
        if (fragment.isAdded() && article.post != null)
            new Thread(new ArticleCacheTask(this,article)).start();
    }

}
