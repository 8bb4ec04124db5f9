package com.cytaria.app.fragments;

class ArticlePageNotifyTask implements Runnable {
    final ArticlePageUpdateTask parent;

    ArticlePageNotifyTask(ArticlePageUpdateTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Runs on the UI thread, so the next page request starts from there.
        parent.parent.fragment.loadNextPage();
    }
}
