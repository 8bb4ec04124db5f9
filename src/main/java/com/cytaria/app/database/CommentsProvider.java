/*
 * Serves the comments table through TableProvider's plain table operations.
 */
package com.cytaria.app.database;

public class CommentsProvider extends TableProvider {

    public CommentsProvider() {
        super(DBHelper.TABLE_COMMENTS);
    }
}
