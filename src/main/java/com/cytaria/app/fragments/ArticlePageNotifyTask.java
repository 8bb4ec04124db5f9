package com.cytaria.app.fragments;

class ArticlePageNotifyTask implements Runnable {
    final ArticlePageUpdateTask parent;

    ArticlePageNotifyTask(ArticlePageUpdateTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Runs on the UI thread, so the next page request starts from there, while the fragment is
        // still attached.
        if (parent.parent.fragment.isAdded())
            parent.parent.fragment.loadNextPage();
    }
}
