/*
 * PostCommentTask tells this listener on the UI thread whether a comment post succeeded or failed.
 */
package com.cytaria.app.network;

public interface CommentPostListener {
    public void onCommentPosted();

    public void onCommentFailed();
}
