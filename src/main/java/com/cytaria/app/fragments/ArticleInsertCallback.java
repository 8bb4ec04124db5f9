/*
 * Handles the RoboSpice article request made by ArticleDetailsFragment. A successful response with
 * a post starts an ArticleInsertTask on a new thread; a failure, while the fragment is attached,
 * removes the article id from the application's id set and shows the fragment's error state.
 */
package com.cytaria.app.fragments;

import com.cytaria.app.BaseApplication;
import com.cytaria.app.database.ContentArticleJSON;

class ArticleInsertCallback implements com.octo.android.robospice.request.listener.RequestListener<ContentArticleJSON> {
    final ArticleDetailsFragment fragment;

    ArticleInsertCallback(ArticleDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
        e.printStackTrace();
        if (fragment.isAdded()) {
            BaseApplication.from(fragment.getSherlockActivity()).getArticleIds().remove(new Integer(fragment.articleId));
            fragment.showErrorState();
        }
    }

    @Override
    public void onRequestSuccess(ContentArticleJSON article) {
        if (fragment.isAdded() && article.post != null) new Thread(new ArticleInsertTask(this, article)).start();
    }

}
