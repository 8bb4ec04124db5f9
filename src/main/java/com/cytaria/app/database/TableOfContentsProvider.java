package com.cytaria.app.database;

public class TableOfContentsProvider extends TableProvider {

    public TableOfContentsProvider() {
        super(DBHelper.TABLE_TABLE_OF_CONTENTS);
    }
}
