package com.cytaria.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cytaria.app.network.CommentsFetchTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A Disqus comment. The natural order is the thread order: each reply follows its parent, and
 * comments under the same parent go by rid.
 */
public class Comment implements Comparable<Comment> {
    public int rid;
    public int parent;
    public int rootParent;
    public int level;
    public String author;
    /**
     * Protocol-relative url, e.g. "//host/avatar.png".
     */
    public String avatar_url;
    public String message;
    public Date date;
    private int articleId;

    /**
     * From a Disqus post. Its createdAt is UTC, e.g. "2014-05-12T10:20:30". A top level post has
     * parent 0; level and rootParent are computed later by CommentsFetchTask.
     */
    public Comment(JSONObject post, Context context, int articleId) throws JSONException, ParseException {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.articleId = articleId;
        rid = post.getInt("id");
        parent = post.optInt("parent");
        author = post.getJSONObject("author").getString("name");
        avatar_url = post.getJSONObject("author").getJSONObject("avatar").getString("cache");
        message = post.getString("message");
        date = parser.parse(post.getString("createdAt"));
    }

    public Comment(Cursor cursor) {
        rid = cursor.getInt(cursor.getColumnIndex(DBHelper.COMMENT_RID));
        articleId = cursor.getInt(cursor.getColumnIndex(DBHelper.COMMENT_ARTICLE_ID));
        parent = cursor.getInt(cursor.getColumnIndex(DBHelper.COMMENT_PARENT));
        rootParent = cursor.getInt(cursor.getColumnIndex(DBHelper.COMMENT_ROOT_PARENT));
        level = cursor.getInt(cursor.getColumnIndex(DBHelper.COMMENT_LEVEL));
        author = cursor.getString(cursor.getColumnIndex(DBHelper.COMMENT_AUTHOR));
        avatar_url = cursor.getString(cursor.getColumnIndex(DBHelper.COMMENT_AVATAR));
        message = cursor.getString(cursor.getColumnIndex(DBHelper.COMMENT_MESSAGE));
        date = new Date(cursor.getLong(cursor.getColumnIndex(DBHelper.COMMENT_DATE)));
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COMMENT_RID, rid);
        values.put(DBHelper.COMMENT_ARTICLE_ID, articleId);
        values.put(DBHelper.COMMENT_PARENT, parent);
        values.put(DBHelper.COMMENT_ROOT_PARENT, rootParent);
        values.put(DBHelper.COMMENT_LEVEL, level);
        values.put(DBHelper.COMMENT_AUTHOR, author);
        values.put(DBHelper.COMMENT_AVATAR, avatar_url);
        values.put(DBHelper.COMMENT_MESSAGE, message);
        values.put(DBHelper.COMMENT_DATE, date.getTime());
        return values;
    }

    /**
     * Compares the rid paths from the top level comment down, so an ancestor comes first. Only
     * valid while the comments of the last fetch are in CommentsFetchTask.
     */
    @Override
    public int compareTo(Comment another) {
        List<Integer> path = getPath();
        List<Integer> otherPath = another.getPath();
        for (int i = 0; i != Math.min(path.size(), otherPath.size()); i++) {
            if (!path.get(i).equals(otherPath.get(i)))
                return path.get(i) < otherPath.get(i) ? -1 : 1;
        }
        return path.size() - otherPath.size();
    }

    private List<Integer> getPath() {
        ArrayList<Integer> path = parent == 0 ? new ArrayList<Integer>() : CommentsFetchTask.getAncestorIds(this);
        Collections.reverse(path);
        path.add(rid);
        return path;
    }
}
