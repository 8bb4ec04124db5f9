/*
 * Hands the list host a new WidgetRemoteViewsFactory for each request, built from the intent
 * carrying the widget id, type and width.
 */
package com.cytaria.app.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.cytaria.app.BaseApplication;

public class WidgetRemoteViewsService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetRemoteViewsFactory(this, getApplicationContext(), (BaseApplication) getApplication(), intent);
	}
}
