/*
 * Background task that loads every comment of an article's Disqus thread, first looking up the
 * thread ID when none is given. It walks the comment pages by cursor, sets each comment's nesting
 * level and root, sorts the comments and replaces the stored rows for the thread. It then records
 * the thread ID on the article and saves a last-update time. The comments also go into a static
 * list shared by all instances, which getAncestorIds and findParentIndex read, so those reflect
 * the most recently started run. fetchComments returns a result code, which dispatchResult turns
 * into one listener call on the UI thread.
 */
package com.cytaria.app.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cytaria.app.R;
import com.cytaria.app.database.Comment;
import com.cytaria.app.utils.DisqusUtils;
import com.cytaria.app.utils.HttpUtils;
import com.cytaria.app.utils.UriUtils;
import com.cytaria.app.database.InitArticleJSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsFetchTask extends AsyncTask<Void, Void, Short> {

    private String threadId;
    private CommentsFetchListener listener;
    private Context context;
    private short siteId;
    private String nextCursor;
    private int articleId;
    /**
     * Shared by every instance and by the static helpers; each fetchComments call replaces it with
     * a new list at its start.
     */
    private static ArrayList<Comment> comments;
    /**
     * This task's own list, handed to the listener: a later task replaces the static one.
     */
    private ArrayList<Comment> fetchedComments;

    /**
     * Result codes returned by fetchComments; as constant finals they can serve as the switch
     * labels in dispatchResult.
     */
    public final short RESULT_SUCCESS = 0;
    public final short RESULT_EMPTY = 1;
    public final short RESULT_RATE_LIMITED = 2;
    public final short RESULT_ERROR = 3;

    public CommentsFetchTask(Context context, short siteId, String threadId, int articleId, CommentsFetchListener listener) {
        this.context = context;
        this.siteId = siteId;
        this.threadId = threadId;
        this.listener = listener;
        this.articleId = articleId;
    }

    @Override
    protected Short doInBackground(Void... params) {
        return fetchComments();
    }

    protected Short fetchComments() {
        try {
            // Starting from an empty list on each run means nothing from an earlier fetch is
            // carried over.
            comments = fetchedComments = new ArrayList<Comment>();

            // Get thread ID if none is provided
            if (TextUtils.isEmpty(threadId)) {

                // The lookup reply is parsed as an object whose "response" array holds candidate
                // threads.
                String responseThreadId = HttpUtils.fetchString(buildThreadIdUrl());
                JSONObject globalObject = new JSONObject(responseThreadId);
                JSONArray arrayResponse = globalObject.getJSONArray("response");
                if (arrayResponse != null) {
                    for (int i = 0, count = arrayResponse.length(); i < count; i++) {
                        try {
                            // A thread matches when its link contains the article id as text. If
                            // several match, the last one wins, and if none does, threadId stays
                            // empty.
                            if (arrayResponse.getJSONObject(i).getString("link").contains(articleId + ""))
                                threadId = arrayResponse.getJSONObject(i).getString("id");
                        } catch (IndexOutOfBoundsException indexOutOfBound) {

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Index errors are skipped, and other errors are rethrown to the outer
                            // catch, which returns RESULT_ERROR.
                            throw e;
                        }
                    }
                }
            }
            // Loops over pages: each reply sets nextCursor, and the loop ends once a reply says
            // there is no next page.
            do {
                String response;
                try {
                    // A failed or out-of-memory fetch ends the task with RESULT_ERROR, and
                    // comments read from earlier pages are not stored.
                    response = HttpUtils.fetchString(buildCommentsUrl());
                } catch (OutOfMemoryError m) {
                    return RESULT_ERROR;
                } catch (Exception e) {
                    return RESULT_ERROR;
                }
                if (response != null) {
                    // The rate-limit message is detected as plain text, before any JSON parsing.
                    if (response.contains("You have exceeded your hourly limit of requests")) {
                        // Disqus returned us an error message which is really
                        // explicite
                        return RESULT_RATE_LIMITED;
                    } else {
                        JSONObject globalObject = new JSONObject(response);
                        JSONArray arrayResponse = globalObject.getJSONArray("response");

                        // Get next cursor if any
                        JSONObject jsonCursor = globalObject.getJSONObject("cursor");
                        nextCursor = jsonCursor.getString("next");
                        // The cursor is cleared when hasNext is false, even if a next value was
                        // sent, and that ends the loop.
                        if (!jsonCursor.getBoolean("hasNext"))
                            nextCursor = null;

                        // Process comments
                        if (arrayResponse != null) {
                            // An empty array on any page ends the run as RESULT_EMPTY, before
                            // anything is written to the provider.
                            if (arrayResponse.length() == 0) {
                                // Empty array
                                return RESULT_EMPTY;
                            }
                            for (int i = 0; i < arrayResponse.length(); i++) {
                                Comment comment = new Comment(arrayResponse.getJSONObject(i), context, articleId);
                                if (comment != null)
                                    comments.add(comment);
                            }
                        }
                    }
                }
            } while (nextCursor != null);

            // A reply whose parent is not in the thread, such as a deleted comment, is shown as a top
            // level comment, so that every walk up the parents ends.
            for (Comment comment : comments)
                if (comment.parent != 0 && comments.get(findParentIndex(comment)).rid != comment.parent)
                    comment.parent = 0;
            // Compute comments level and root ancestor
            for (int i = 0; i != comments.size(); i++) {
                computeLevel(comments.get(i));
            }
            // Sorted by Comment's own compareTo, after every level and root has been set.
            Collections.sort(comments);

            // Insert fetched comments to the base
            context.getContentResolver().delete(UriUtils.contentUri(context.getString(R.string.comments_provider)), "rid = ?", new String[] { threadId });
            // Rows are inserted one per comment in sorted order, after the delete above has
            // removed the rows whose rid equals this thread ID.
            for (int i = 0; i != comments.size(); i++) {
                context.getContentResolver().insert(UriUtils.contentUri(context.getString(R.string.comments_provider)), comments.get(i).getContentValues());
            }
            // Saves the thread ID, which the lookup above may have found, on the article's list
            // row, matched by rid.
            ContentValues values = new ContentValues();
            values.put("disqus", threadId);
            context.getContentResolver()
                    .update(UriUtils.contentUri(context.getString(R.string.listarticles_provider)), values, "rid = " + articleId, null);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The per-article timestamp is written only on success; empty, rate-limited and failed
            // runs leave it unchanged.
            prefs.edit().putLong("last_comment_update_" + articleId, Calendar.getInstance().getTimeInMillis()).commit();
            return RESULT_SUCCESS;

        } catch (Exception e) {
            e.printStackTrace();
            return RESULT_ERROR;
        }

    }

    @Override
    protected void onPostExecute(Short result) {
        dispatchResult(result);
    }

    protected void dispatchResult(Short result) {
        // Runs on the UI thread after doInBackground. A null listener means the result is dropped,
        // and the default branch ignores unknown codes.
        super.onPostExecute(result);
        if (listener != null) {
            switch (result) {
            case RESULT_SUCCESS:
                listener.onCommentsLoaded(fetchedComments, threadId);
                break;
            case RESULT_EMPTY:
                listener.onNoComments(threadId);
                break;
            case RESULT_RATE_LIMITED:
                listener.onRateLimited(threadId);
                break;
            case RESULT_ERROR:
                listener.onFetchError(threadId);
                break;
            default:
                break;
            }
        }
    }

    private String buildCommentsUrl() throws UnsupportedEncodingException {
        // The Disqus request URL is formatted from the site's shortname and the thread ID, and the
        // cursor is added for later pages.
        StringBuilder builder = new StringBuilder(context.getString(R.string.url_disqus, DisqusUtils.getDisqusShortname(context, siteId), threadId));
        if (nextCursor != null) // If fetching next page, add cursor
            builder.append("&cursor=" + nextCursor);
        // The whole built URL is UTF-8 encoded and appended to url_cache_disqus, so it is sent as
        // a single escaped value.
        return context.getString(R.string.url_cache_disqus) + URLEncoder.encode(builder.toString(), "utf-8");
    }

    private String buildThreadIdUrl() {
        // Formats the lookup URL from the shortname, the site's forum URL and the search query.
        return context.getString(R.string.url_disqus_get_threadid, DisqusUtils.getDisqusShortname(context, siteId), getForumUrl(), buildThreadSearchQuery());
    }

    private String buildThreadSearchQuery() {
        // For articleId 42 this yields "42%20", then the site identifier, then "42": two search
        // terms separated by an encoded space.
        return articleId + "%20" + getIdentifier() + articleId;
    }

    private String getForumUrl() {
        String forum;
        switch (siteId) {
        case InitArticleJSON.TYPE_FRANDROID:
            forum = context.getString(R.string.url_frandroid_forum);
            break;
        case InitArticleJSON.TYPE_FRAWIN:
            forum = context.getString(R.string.url_frawin_forum);
            break;
        case InitArticleJSON.TYPE_FRATIZEN:
            forum = context.getString(R.string.url_fratizen_forum);
            break;
        case InitArticleJSON.TYPE_IADDICT:
            forum = context.getString(R.string.url_iaddict_forum);
            break;
        default:
            // Unknown site types reuse the first site's forum, and getIdentifier below falls back
            // the same way.
            forum = context.getString(R.string.url_frandroid_forum);
            break;
        }
        return forum;
    }

    private String getIdentifier() {
        String identifier;
        switch (siteId) {
        case InitArticleJSON.TYPE_FRANDROID:
            identifier = context.getString(R.string.url_frandroid_ident);
            break;
        case InitArticleJSON.TYPE_FRAWIN:
            identifier = context.getString(R.string.url_frawin_ident);
            break;
        case InitArticleJSON.TYPE_FRATIZEN:
            identifier = context.getString(R.string.url_fratizen_ident);
            break;
        case InitArticleJSON.TYPE_IADDICT:
            identifier = context.getString(R.string.url_iaddict_ident);
            break;
        default:
            identifier = context.getString(R.string.url_frandroid_ident);
            break;
        }
        return identifier;
    }

    /**
     * Walks up the parent links, counting steps. With A (rid 10, top level), B (rid 11, parent 10)
     * and C (parent 11), the walk for C goes to B, sees B's parent 10, moves to A and stops,
     * giving C level 2 and rootParent 10.
     */
    private void computeLevel(Comment comment) {
        if (comment.parent == 0) {
            comment.rootParent = 0;
            comment.level = 0;
        } else {
            int parentIndex = findParentIndex(comment);
            int level = 1;
            while (comments.get(parentIndex).parent != 0) {
                level++;
                parentIndex = findParentIndex(comments.get(parentIndex));
            }
            comment.level = level;
            comment.rootParent = comments.get(parentIndex).rid;
        }
    }

    /**
     * Collects rids from the direct parent up to the top-level ancestor, nearest first, reading
     * the shared static list; for C in the example above it returns [11, 10]. It is meant for
     * replies, since it always adds the entry found for comment.parent.
     */
    public static ArrayList<Integer> getAncestorIds(Comment comment) {
        ArrayList<Integer> ancestors = new ArrayList<Integer>();
        int parentIndex = findParentIndex(comment);
        ancestors.add(comments.get(parentIndex).rid);
        while (comments.get(parentIndex).parent != 0) {
            parentIndex = findParentIndex(comments.get(parentIndex));
            ancestors.add(comments.get(parentIndex).rid);
        }

        return ancestors;
    }

    /**
     * Linear search over the static list. When no rid matches it returns 0, the same value as the
     * first index; fetchComments makes such a comment top level before any walk.
     */
    private static int findParentIndex(Comment comment) {
        // Scans from the start, so when rids are duplicated the first match is used.
        for (int i = 0; i != comments.size(); i++) {
            if (comments.get(i).rid == comment.parent) {
                return i;
            }
        }
        // Failed to find parent ?
        return 0;
    }
}
