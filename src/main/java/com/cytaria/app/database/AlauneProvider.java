/*
 * Serves the alaune table through TableProvider's plain table operations.
 */
package com.cytaria.app.database;

public class AlauneProvider extends TableProvider {

    public AlauneProvider() {
        super(DBHelper.TABLE_ALAUNE);
    }
}
