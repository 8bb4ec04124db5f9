package com.cytaria.app.fragments;

/**
 * Comments in the classical layout. The site theme comes from the activity, so globalType is not
 * needed here.
 */
public class CommentsClassicalFragment extends CommentsFragment {

    public void loadComments(short articleType, short globalType, int articleId) {
        loadComments(articleType, articleId);
    }
}
