package com.cytaria.app.fragments;

import com.cytaria.app.database.ContentArticleJSON;

class ArticleCacheCallback implements com.d.a.a.e.a.c_2<ContentArticleJSON> {
    final ListArticlesFragment fragment;

    ArticleCacheCallback(ListArticlesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(com.d.a.a.c.a.e e) { }

    @Override
    public void a(ContentArticleJSON article) {
        // Caching runs on a new thread, only while attached and only when the response has a post.
        if (fragment.isAdded() && article.post != null)
            new Thread(new ArticleCacheTask(this,article)).start();
    }

}
