/*
 * Centralizes the table and column names that the JSON mappers, such as Alaune and
 * InitArticleJSON, write into ContentValues. It also owns one writable SQLite connection, shared
 * through getInstance. The constructor opens the database through the inner DBOpenHelper, which
 * runs the seven CREATE TABLE statements only when the file is first created. Callers take the raw
 * SQLiteDatabase from getDatabase for their own queries, or use getArticleById for a lookup by
 * remote id. Articles and comments are keyed by the remote id (rid) rather than the local _id, and
 * each table has its own uniqueness rule.
 */
package com.cytaria.app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Main class to interact with database columns
 */
public class DBHelper {
    /**
     * One connection, opened in the constructor and held open for the object's lifetime; every
     * caller of getDatabase shares it.
     */
    private SQLiteDatabase database;
    /**
     * Set lazily by getInstance and never cleared, so after the first call the whole process uses
     * this one DBHelper.
     */
    private static DBHelper mInstance = null;

    /**
     * File name passed to SQLiteOpenHelper, which places the file in the app's database directory.
     */
    private static final String DBFILE = "humanoid.db";
    /**
     * SQLiteOpenHelper stores this number in the file; raising it makes the helper call onUpgrade
     * on an existing file instead of onCreate.
     */
    private static final int DBVERSION = 1;

    /**
     * Rows are identified by the pair (rid, type), so the same remote id under two types gives two
     * separate rows.
     */
    public static final String TABLE_ARTICLES = "articles";
    /**
     * Android's CursorAdapter requires a column named _id, which is why each table's key uses that
     * name.
     */
    public static final String ARTICLE_COL_ID = "_id";
    public static final String ARTICLE_COL_TITLE = "title";
    /**
     * Holds epoch milliseconds, as produced by InitArticleJSON.setDate.
     */
    public static final String ARTICLE_COL_DATE = "date";
    public static final String ARTICLE_COL_EXCERPT = "excerpt";
    /**
     * Comes from the num_pages custom field, or 0 when that field is missing.
     */
    public static final String ARTICLE_COL_PAGES = "pages";
    public static final String ARTICLE_COL_CURRENT_PAGE = "current_page";
    /**
     * Shares its name with TABLE_COMMENTS; SQLite keeps table names and column names apart, so
     * both work.
     */
    public static final String ARTICLE_COL_NB_COMMENTS = "comments";
    public static final String ARTICLE_COL_DISQUS = "disqus";
    public static final String ARTICLE_COL_PUBLISHED_ON_ID = "published_on_id";
    /**
     * The remote post id, not the local _id.
     */
    public static final String ARTICLE_COL_RID = "rid";
    public static final String ARTICLE_COL_TABLE_CONTENT = "has_a_table_of_content";
    public static final String ARTICLE_COL_AUTHOR = "author";
    public static final String ARTICLE_COL_CATEGORY = "category";
    public static final String ARTICLE_COL_THUMBNAIL = "thumbnail";
    /**
     * One of the TYPE_ codes in InitArticleJSON; icon_type holds a separate code chosen by
     * updateIconType.
     */
    public static final String ARTICLE_COL_TYPE = "type";
    public static final String ARTICLE_COL_SEARCH = "search";
    public static final String ARTICLE_COL_TYPE_ICON = "icon_type";
    public static final String ARTICLE_COL_URL = "url";
    /**
     * InitArticleJSON.getContentValues writes IS_NOT_FAV here on every import.
     */
    public static final String ARTICLE_COL_FAV = "favori";

    public static final String TABLE_CONTENTS = "contents";
    public static final String CONTENT_ID = "_id";
    /**
     * The contents table has no unique constraint: ContentsProvider replaces the content stored for
     * the same article and type.
     */
    public static final String CONTENT_RID = "articleId";
    public static final String CONTENT_TEXT = "content";
    /**
     * Holds a TYPE_ code that ContentArticleJSON picks from the post URL.
     */
    public static final String CONTENT_TYPE = "type";

    /**
     * One row per anchor of an article, in the order given by anchor_position.
     */
    public static final String TABLE_TABLE_OF_CONTENTS = "table_of_contents";
    public static final String TABLE_CONTENTS_ID = "_id";
    public static final String TABLE_CONTENTS_ARTICLE_ID = "article_id";
    public static final String TABLE_CONTENTS_LINK = "anchor_link";
    public static final String TABLE_CONTENTS_NAME = "anchor_name";
    /**
     * Zero-based index, counting up from 0 for each article.
     */
    public static final String TABLE_CONTENTS_POSITION = "anchor_position";
    /**
     * Together with article_id, this identifies the article, just as rid and type do in the
     * articles table.
     */
    public static final String TABLE_CONTENTS_ARTICLE_TYPE = "article_type";

    /**
     * A plain link table with no key, so the same pair can be stored twice.
     */
    public static final String TABLE_ARTICLES_CATEGORIES = "articles_categories";
    public static final String ARTICLES_CATEGORIES_COL_ARTICLE_ID = "article_id";
    public static final String ARTICLES_CATEGORIES_COL_CATEGORIE_ID = "categorie_id";

    public static final String TABLE_ATTACHMENTS = "attachments";
    public static final String ATTACHMENTS_ID = "_id";
    /**
     * Despite the column name, this column holds the article id. The attachment's own id goes in
     * attachment_id.
     */
    public static final String ATTACHMENTS_ARTICLE_ID = "rid";
    public static final String ATTACHMENTS_RID = "attachment_id";
    /**
     * Filled with the article's thumbnail URL for every attachment row, not with the attachment's
     * own image.
     */
    public static final String ATTACHMENTS_URL = "imgUrl";
    /**
     * The article's TYPE_ code, copied onto each of its attachments.
     */
    public static final String ATTACHMENTS_TYPE = "type";

    public static final String TABLE_ALAUNE = "alaune";
    public static final String ALAUNE_COL_ID = "_id";
    public static final String ALAUNE_COL_RID = "rid";
    public static final String ALAUNE_COL_TITLE = "title";
    public static final String ALAUNE_COL_URL = "url";
    public static final String ALAUNE_COL_IMG = "img";
    public static final String ALAUNE_COL_TYPE = "type";

    public static final String TABLE_COMMENTS = "comments";
    public static final String COMMENT_ID = "_id";
    public static final String COMMENT_RID = "rid";
    public static final String COMMENT_AUTHOR = "author";
    public static final String COMMENT_AVATAR = "avatar_url";
    public static final String COMMENT_MESSAGE = "message";
    public static final String COMMENT_DATE = "date";
    public static final String COMMENT_PARENT = "parent";
    public static final String COMMENT_FROM = "from_comment";
    public static final String COMMENT_ROOT_PARENT = "root_parent";
    public static final String COMMENT_LEVEL = "level";
    public static final String COMMENT_ARTICLE_ID = "article_id";

    /**
     * Returns the shared instance and creates it on the first call. ctx is only used on that first
     * call. The start's housekeeping thread and the first screen's loaders may ask at once, and
     * a second instance would create the tables again.
     */
    public static synchronized DBHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new DBHelper(ctx);
        }
        return mInstance;
    }

    /**
     * Create a new instance of database
     */
    public DBHelper(Context context) {
        // getWritableDatabase opens the file, creating it and running onCreate the first time. It
        // does disk work, so the first getInstance call bears that cost.
        database = new DBOpenHelper(context).getWritableDatabase();
    }

    /**
     * Get database object
     * @return database instance
     */
    public SQLiteDatabase getDatabase() {
        // Returns the shared connection itself, so closing it affects every other user.
        return database;
    }

    /**
     * Close the database
     */
    public void closeDatabase() {
        // mInstance still holds this object afterwards, so later getInstance calls return it with
        // the connection closed.
        database.close();
    }

    /**
     * Builds the WHERE clause by concatenation. With id 42 and type 1 it gives "rid = 42 AND type
     * = 1", while type -1 drops the type test and matches the post under any type. Passing null
     * columns returns every column, and the caller must close the returned cursor.
     */
    public Cursor getArticleById(long id, int type, String[] columns) {
        return database.query(DBHelper.TABLE_ARTICLES, columns, DBHelper.ARTICLE_COL_RID + " = " +  id + ( (type == -1) ? "" : (" AND " + DBHelper.ARTICLE_COL_TYPE + " = " + type)), null, null, null, null);
    }

    /**
     * Class to create database's structure
     */
    class DBOpenHelper extends SQLiteOpenHelper {
        /**
         * ON CONFLICT REPLACE: an insert with an existing (rid, type) deletes the old row and
         * inserts a new one. ListArticlesProvider updates such a row in place instead, so _id,
         * pages and current_page stay.
         */
        private static final String CREATE_TABLE_ARTICLES =
                "CREATE TABLE " + DBHelper.TABLE_ARTICLES
                        + " (" + DBHelper.ARTICLE_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + DBHelper.ARTICLE_COL_RID + " INTEGER,"
                        + DBHelper.ARTICLE_COL_TYPE + " INTEGER,"
                        + DBHelper.ARTICLE_COL_TYPE_ICON + " INTEGER,"
                        + DBHelper.ARTICLE_COL_TITLE + " TEXT,"
                        + DBHelper.ARTICLE_COL_EXCERPT + " TEXT,"
                        + DBHelper.ARTICLE_COL_AUTHOR + " TEXT,"
                        + DBHelper.ARTICLE_COL_CATEGORY + " TEXT,"
                        + DBHelper.ARTICLE_COL_DATE + " NUMERIC,"
                        + DBHelper.ARTICLE_COL_PAGES + " INTEGER,"
                        + DBHelper.ARTICLE_COL_CURRENT_PAGE + " INTEGER,"
                        + DBHelper.ARTICLE_COL_NB_COMMENTS + " INTEGER,"
                        + DBHelper.ARTICLE_COL_DISQUS + " TEXT,"
                        + DBHelper.ARTICLE_COL_TABLE_CONTENT + " INTEGER,"
                        + DBHelper.ARTICLE_COL_PUBLISHED_ON_ID + " TEXT,"
                        + DBHelper.ARTICLE_COL_THUMBNAIL + " TEXT,"
                        + DBHelper.ARTICLE_COL_SEARCH + " TEXT,"
                        + DBHelper.ARTICLE_COL_URL + " TEXT,"
                        + DBHelper.ARTICLE_COL_FAV + " INTEGER,"
                        + "UNIQUE (" + DBHelper.ARTICLE_COL_RID + "," + DBHelper.ARTICLE_COL_TYPE + ") ON CONFLICT REPLACE"
                        + ");";
        /**
         * No primary key; both ids must be present.
         */
        private static final String CREATE_TABLE_ARTICLES_CATEGORIES =
                "CREATE TABLE " + DBHelper.TABLE_ARTICLES_CATEGORIES
                        + " (" + DBHelper.ARTICLES_CATEGORIES_COL_ARTICLE_ID + " INTEGER NOT NULL,"
                        + DBHelper.ARTICLES_CATEGORIES_COL_CATEGORIE_ID + " INTEGER NOT NULL"
                        + ");";
        /**
         * No unique constraint, so nothing stops the same attachment row from being stored twice.
         */
        private static final String CREATE_TABLE_ATTACHMENTS =
                "CREATE TABLE " + DBHelper.TABLE_ATTACHMENTS
                        + " (" + DBHelper.ATTACHMENTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + DBHelper.ATTACHMENTS_ARTICLE_ID + " INTEGER,"
                        + DBHelper.ATTACHMENTS_RID + " INTEGER,"
                        + DBHelper.ATTACHMENTS_TYPE + " INTEGER,"
                        + DBHelper.ATTACHMENTS_URL + " TEXT"
                        + ");";
        /**
         * rid is UNIQUE with no conflict clause, so SQLite aborts an insert that repeats a rid
         * instead of replacing the row.
         */
        private static final String CREATE_TABLE_ALAUNE =
                "CREATE TABLE " + DBHelper.TABLE_ALAUNE
                        + " (" + DBHelper.ALAUNE_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + DBHelper.ALAUNE_COL_RID + " INTEGER UNIQUE,"
                        + DBHelper.ALAUNE_COL_TITLE + " TEXT,"
                        + DBHelper.ALAUNE_COL_URL + " TEXT,"
                        + DBHelper.ALAUNE_COL_IMG + " TEXT,"
                        + DBHelper.ALAUNE_COL_TYPE + " INTEGER"
                        + ");";
        private static final String CREATE_TABLE_CONTENTS =
                "CREATE TABLE " + DBHelper.TABLE_CONTENTS
                        + " (" + DBHelper.CONTENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + DBHelper.CONTENT_RID + " INTEGER,"
                        + DBHelper.CONTENT_TEXT + " TEXT,"
                        + DBHelper.CONTENT_TYPE + " INTEGER"
                        + ");";
        /**
         * Only rid is unique, with ON CONFLICT REPLACE: a comment stored again under its remote id
         * replaces the old row and gets a new _id.
         */
        private static final String CREATE_TABLE_COMMENTS =
                "CREATE TABLE " + DBHelper.TABLE_COMMENTS
                        + " (" + DBHelper.COMMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + DBHelper.COMMENT_RID + " INTEGER,"
                        + DBHelper.COMMENT_ARTICLE_ID + " INTEGER,"
                        + DBHelper.COMMENT_AUTHOR + " TEXT,"
                        + DBHelper.COMMENT_AVATAR + " TEXT,"
                        + DBHelper.COMMENT_DATE + " NUMERIC,"
                        + DBHelper.COMMENT_MESSAGE + " TEXT,"
                        + DBHelper.COMMENT_PARENT + " INTEGER,"
                        + DBHelper.COMMENT_FROM + " INTEGER,"
                        + DBHelper.COMMENT_ROOT_PARENT + " INTEGER,"
                        + DBHelper.COMMENT_LEVEL + " INTEGER"
                        + ", UNIQUE (" + DBHelper.COMMENT_RID + ") ON CONFLICT REPLACE"
                        + ");";
        /**
         * anchor_position keeps the order given by getTableOfContents. Nothing is unique here:
         * TableOfContentsProvider replaces the anchor stored at the same position.
         */
        private static final String CREATE_TABLE_TABLE_OF_CONTENTS =
                "CREATE TABLE " + DBHelper.TABLE_TABLE_OF_CONTENTS
                        + " (" + DBHelper.TABLE_CONTENTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + DBHelper.TABLE_CONTENTS_ARTICLE_ID + " INTEGER,"
                        + DBHelper.TABLE_CONTENTS_ARTICLE_TYPE + " INTEGER,"
                        + DBHelper.TABLE_CONTENTS_POSITION + " INTEGER,"
                        + DBHelper.TABLE_CONTENTS_NAME + " TEXT,"
                        + DBHelper.TABLE_CONTENTS_LINK + " TEXT"
                        + ");";

        /**
         * Passes null as the cursor factory, so queries return SQLite's default cursors.
         */
        public DBOpenHelper(Context context) {
            super(context, DBFILE, null, DBVERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_ARTICLES);
            db.execSQL(CREATE_TABLE_ARTICLES_CATEGORIES);
            db.execSQL(CREATE_TABLE_ATTACHMENTS);
            db.execSQL(CREATE_TABLE_ALAUNE);
            db.execSQL(CREATE_TABLE_CONTENTS);
            db.execSQL(CREATE_TABLE_COMMENTS);
            db.execSQL(CREATE_TABLE_TABLE_OF_CONTENTS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
