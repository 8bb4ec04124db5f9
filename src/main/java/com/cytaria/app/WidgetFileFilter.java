/*
 * Accepts only file names starting with "widget_", whatever the directory; the application cleanup
 * uses it to list cached widget files.
 */
package com.cytaria.app;

import java.io.File;
import java.io.FilenameFilter;

class WidgetFileFilter implements FilenameFilter {
	final BaseApplication application;

    WidgetFileFilter(BaseApplication application) {
    	this.application = application;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("widget_");
    }
}
