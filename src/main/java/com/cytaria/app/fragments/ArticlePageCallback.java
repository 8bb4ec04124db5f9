package com.cytaria.app.fragments;

import com.cytaria.app.database.ContentArticleJSON;

/**
 * Passes each delivered article page to ArticlePageUpdateTask.
 */
class ArticlePageCallback implements com.d.a.a.e.a.c_2<ContentArticleJSON> {
    final ArticleDetailsFragment fragment;

    ArticlePageCallback(ArticleDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(com.d.a.a.c.a.e exception) {
        exception.printStackTrace();
    }

    @Override
    public void a(ContentArticleJSON article) {
        // The database writes run on a new thread, not on the thread that delivers the callback.
        new Thread(new ArticlePageUpdateTask(this, article)).start();
    }
}
