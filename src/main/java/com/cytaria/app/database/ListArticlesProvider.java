package com.cytaria.app.database;

public class ListArticlesProvider extends TableProvider {

    public ListArticlesProvider() {
        super(DBHelper.TABLE_ARTICLES);
    }
}
