/*
 * CommentsFetchTask calls one of these on the UI thread, passing the thread ID it was given or
 * looked up.
 */
package com.cytaria.app.network;

import com.cytaria.app.database.Comment;

import java.util.ArrayList;

public interface CommentsFetchListener {
    public void onCommentsLoaded(ArrayList<Comment> comments, String threadId);

    public void onRateLimited(String threadId);

    public void onFetchError(String threadId);

    public void onNoComments(String threadId);
}
