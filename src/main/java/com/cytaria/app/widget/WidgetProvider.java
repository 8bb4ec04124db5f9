/*
 * Widget provider that keeps a static map from widget id to site type, rebuilt from the "widgets"
 * and "widget_<id>" preferences. It builds each widget's RemoteViews: a list backed by
 * WidgetRemoteViewsService, a logo that opens the home screen for the widget's site, and a refresh
 * button. REFRESH and FIRST_LAUNCH broadcasts start an ArticlesListRequest through the spice
 * manager with a WidgetLoadCallback, guarded by the static loading flags. IMAGE_LOADED broadcasts
 * from the list factory reload the lists after every second image. Static state lasts only as long
 * as the process, so the entry points reload the map when it is null.
 */
package com.cytaria.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cytaria.app.R;
import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.network.ArticlesListRequest;
import com.cytaria.app.network.spiceservices.JacksonSpringAndroidWithoutNotificationSpiceService;
import com.cytaria.app.utils.ThemeUtils;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.util.HashMap;

public class WidgetProvider extends AppWidgetProvider { 

	/**
	 * This flag is set when a WidgetLoadCallback is created and cleared when its request ends.
	 * While it is set, REFRESH is ignored.
	 */
	static boolean articlesLoading = false;
	/**
	 * This flag is set by FIRST_LAUNCH and cleared by the callback or by a from_app refresh. While
	 * it is set, both REFRESH and repeated FIRST_LAUNCH broadcasts return early.
	 */
	static boolean firstLaunchLoading = false;
	/**
	 * This counts IMAGE_LOADED broadcasts and resets after every second one.
	 */
	private static int imageLoadedCount 	 = 0;
	/**
	 * A single width is shared by all widgets, so the last options change wins. It is passed to
	 * the list service and starts at 300.
	 */
	private static int maxWidth = 300;
	
	/**
	 * This maps widget id to site type and is null until loadWidgetTypes runs in this process.
	 */
	private static HashMap<Integer, Short> widgetTypes;
	
	/**
     * Manager for retrieving articles web service.
     */
    com.octo.android.robospice.SpiceManager spiceManager = new com.octo.android.robospice.SpiceManager(JacksonSpringAndroidWithoutNotificationSpiceService.class);
	
    public WidgetProvider() {
    }
    
    @Override
    public void onEnabled(Context context) {
    	super.onEnabled(context);

    	// load widget types
    	if (widgetTypes == null)
    		loadWidgetTypes(context);
    }
    
	@Override
    public void onReceive(Context context, Intent intent) {
		
		// load articles
		try {
	        final String action = intent.getAction();
	        // Below Honeycomb nothing is handled, not even the super.onReceive dispatch, so
	        // onUpdate and onDeleted don't run there.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        if (action.equals("com.cytaria.app.widget.REFRESH")) {
		        	
		        	// get type
		        	short type = -1;
		    		try {
			    		// A new process reads the types again first.
			    		if (widgetTypes == null)
			    			loadWidgetTypes(context);
			    		// For an id missing from the map, get returns null and shortValue throws,
			    		// leaving type -1. A load still starts, but without the toast.
			    		type = widgetTypes.get(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)).shortValue();
			    	} catch (Exception e) {
			    		type = -1;
			    	}
		        	
		        	// from app?
		        	if (intent.getBooleanExtra("from_app", false)) {
			        	refreshWidgetList(context);
			        	firstLaunchLoading= false;
			        	return;
			        }
		        	
		        	// not if first loading
		        	if (firstLaunchLoading)
		        		return;
		        	
		        	// not if loading articles
		        	if (articlesLoading)
		        		return;
		        	
		        	if (type != -1)
		        		Toast.makeText(context, R.string.widget_refresh, Toast.LENGTH_SHORT).show();
		        	
		        	// spice
		    		if (spiceManager.isStarted())
		    			spiceManager.cancelAllRequests();
		    		else
		    			spiceManager.start(context);

		    		// get list
		    		ArticlesListRequest request = new ArticlesListRequest(context, type, 1);
		    		// With a null cache key and ALWAYS_EXPIRED, the request is not answered from
		    		// the cache.
		    		spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new WidgetLoadCallback(this, context, type));
		        	
		        } else if (action.equals("com.cytaria.app.widget.IMAGE_LOADED")) {
		        	imageLoadedCount ++;
		        	// The counter goes 1, then 2: the lists reload and the counter resets. An odd
		        	// final image waits for the next broadcast.
		        	if (imageLoadedCount == 2) {
			        	refreshWidgetList(context);
			        	imageLoadedCount = 0;
		        	}
		        } else if (action.equals("com.cytaria.app.widget.FIRST_LAUNCH")) {
		        	// Here, a missing type throws, and the outer catch drops the broadcast. A new process
		        	// reads the types again first.
		        	if (widgetTypes == null)
		        		loadWidgetTypes(context);
		        	short type = widgetTypes.get(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)).shortValue();

		        	// not if first loading
		        	if (firstLaunchLoading)
		        		return;
		        	
		        	// The flag is set before the request starts, so the repeated FIRST_LAUNCH
		        	// broadcasts a still-empty list sends return early above.
		        	firstLaunchLoading = true;
		        	
		        	// spice
		    		if (!spiceManager.isStarted())
		    			spiceManager.start(context);

		    		// get list
		    		ArticlesListRequest request = new ArticlesListRequest(context, type, 1);
		    		spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new WidgetLoadCallback(this, context, type));
		        }
	    		
	    		// The base class turns the standard widget broadcasts into the onUpdate,
	    		// onDeleted, onEnabled and options-changed callbacks.
	    		super.onReceive(context, intent);
	        }
			
    	} catch (Exception e) { }
    }
    
    /**
     * Notifies every widget of this provider that widgetList changed, which makes each factory run
     * onDataSetChanged. Failures are swallowed.
     */
    final void refreshWidgetList(Context context) {
    	try {
	    	AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), R.id.widgetList);
    	} catch (Exception e) { }
	}
    
	/**
	 * Builds one widget's views. The list adapter intent carries the widget id, the shared width
	 * and the site type. The item-click template opens DetailsArticlesActivity, and the logo and
	 * refresh PendingIntents use the widget id as request code.
	 */
	private static RemoteViews buildRemoteViews(Context context, int appWidgetId) {

    	// RemoteViews
		Intent svcIntent = new Intent(context, WidgetRemoteViewsService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		svcIntent.putExtra("maxWidth", maxWidth);
		
		try {
			// The boxed Short is stored as a Serializable extra. A null map throws and is caught,
			// and an unknown id stores null; in both cases the factory reads type 0.
			svcIntent.putExtra("type", widgetTypes.get(appWidgetId));
		} catch (Exception e) { }
		
		// Putting the intent's own URI into its data makes intents for different widget ids
		// unequal under Intent.filterEquals, so the service builds a separate factory for each
		// widget instead of reusing one.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

		int layoutId = R.layout.widget;
		try {
			// An unknown widget or type keeps the default R.layout.widget.
			layoutId = ThemeUtils.getWidgetLayout(widgetTypes.get(appWidgetId).shortValue());
		} catch (Exception e) { }
		
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), layoutId);
		widgetView.setRemoteAdapter(appWidgetId, R.id.widgetList, svcIntent);

		// pending intent
		Intent articleIntent = new Intent(context, DetailsArticlesActivity.class);
		// Each list row completes this template with its own extras through
		// setOnClickFillInIntent.
		PendingIntent articlePendingIntent = PendingIntent.getActivity(context, 0, articleIntent,	PendingIntent.FLAG_UPDATE_CURRENT);

		// set pending intent template
		widgetView.setPendingIntentTemplate(R.id.widgetList, articlePendingIntent);

		// the logo opens the home screen on this widget's site
		Intent homeIntent = new Intent(context, HomeActivity.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		try {
			homeIntent.putExtra("type", widgetTypes.get(appWidgetId));
		} catch (Exception e) { }
		
		// Using the widget id as request code keeps one PendingIntent per widget, so
		// FLAG_UPDATE_CURRENT doesn't overwrite another widget's type extra.
		PendingIntent homePendingIntent = PendingIntent.getActivity(context, appWidgetId, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// set pending intent
		widgetView.setOnClickPendingIntent(R.id.widgetLogo, homePendingIntent);

		// the refresh button reloads this widget's site
		Intent refreshIntent = new Intent(context, WidgetProvider.class);
		refreshIntent.setAction("com.cytaria.app.widget.REFRESH");
		refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// This uses the same per-widget request code, so each refresh button carries its own
		// widget id.
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		widgetView.setOnClickPendingIntent(R.id.widgetRefresh, refreshPendingIntent);
		// The empty view is shown while the adapter's count is 0, that is, before any articles are
		// stored.
		widgetView.setEmptyView(R.id.widgetList, R.id.widgetEmpty);
		
		return widgetView;
    }
    
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

    	try {
	    	// load types
	    	if (widgetTypes == null)
	    		loadWidgetTypes(context);
	    	
	    	// Each widget in the update gets freshly built views with its own type and layout.
	    	for (int i = 0; i < appWidgetIds.length; ++i) {
	    		RemoteViews widgetView = buildRemoteViews(context, appWidgetIds[i]);
	    		appWidgetManager.updateAppWidget(appWidgetIds[i], widgetView);
	    	}
	    	
	    	super.onUpdate(context, appWidgetManager, appWidgetIds);
	    	
    	} catch (Exception e) { }
    }
    
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	super.onDeleted(context, appWidgetIds);
    	
    	if (widgetTypes != null) {
    		
    		// stop service
    		if (widgetTypes.size() - appWidgetIds.length == 0 && spiceManager.isStarted())
    			spiceManager.shouldStop();
    		
    		// build preferences
        	
        	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        	SharedPreferences.Editor editor = pref.edit();
        	String widgets = pref.getString("widgets", "");
        
        	for (int i=0; i!=appWidgetIds.length; i++) {
        		// The word boundary keeps one id from matching the end of another: deleting 2 from
        		// "12,2," gives "12,", not "1,".
        		widgets = widgets.replaceAll("\\b" + appWidgetIds[i] + ",", "");
        		editor.remove("widget_" + appWidgetIds[i]);
        		widgetTypes.remove(appWidgetIds[i]);
        	}
        	
        	editor.putString("widgets", widgets);
        	editor.commit();
    	}
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
    	
    	// The map is always reloaded here, so a widget that was just configured is picked up.
    	loadWidgetTypes(context);
		
        RemoteViews widgetView = buildRemoteViews(context, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }
    
    /**
     * Rebuilds the map from preferences: "12,15," splits into "12" and "15", and each id maps to
     * its "widget_<id>" value. An empty entry leaves its slot at 0, so id 0 gets mapped as well. A
     * non-numeric entry throws NumberFormatException.
     */
    private static void loadWidgetTypes(Context context) {
    	widgetTypes = new HashMap<Integer, Short>();
		
		// get widgets
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String[] widgetsString = pref.getString("widgets", "").split(",");
		int[] widgets = new int[widgetsString.length];
		for (int i=0; i!=widgetsString.length; i++) {
			if (!widgetsString[i].equals("")) 
				widgets[i] = Integer.parseInt(widgetsString[i]);
		}
		
		for (int i=0; i!=widgets.length; i++)
			widgetTypes.put(widgets[i], (short) pref.getInt("widget_" + widgets[i], 0));
    }
    
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        
        // Only this widget's views are rebuilt, but the stored width is used by every widget built
        // afterwards.
        maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        
        RemoteViews widgetView = buildRemoteViews(context, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }
}
