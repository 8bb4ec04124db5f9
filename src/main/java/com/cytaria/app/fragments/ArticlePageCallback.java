/*
 * Receives a further page of an article requested by ArticleDetailsFragment and hands it to an
 * ArticlePageUpdateTask on a new thread; a failure is printed and no further page is requested.
 */
package com.cytaria.app.fragments;

import com.cytaria.app.database.ContentArticleJSON;

class ArticlePageCallback implements com.octo.android.robospice.request.listener.RequestListener<ContentArticleJSON> {
    final ArticleDetailsFragment fragment;

    ArticlePageCallback(ArticleDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException exception) {
        exception.printStackTrace();
    }

    @Override
    public void onRequestSuccess(ContentArticleJSON article) {
        new Thread(new ArticlePageUpdateTask(this, article)).start();
    }
}
