/*
 * Configuration screen shown when a widget is placed. It defaults to a cancelled result, reads the
 * widget id and asks the user to pick a site from a list. The chosen site's integer value is
 * stored as "widget_<id>", and the id is appended to the comma-separated "widgets" preference that
 * WidgetProvider parses and edits. The widget is then rebuilt, and the activity returns RESULT_OK.
 */
package com.cytaria.app.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.cytaria.app.R;

public class WidgetConfigurationActivity extends Activity {

	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The result is set to cancelled first, so that leaving early tells the host the widget
		// was not configured.
		setResult(RESULT_CANCELED);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			
			// widget is not available
			Toast.makeText(this, R.string.widget_error_android_version, Toast.LENGTH_LONG).show();
			finish();
		}
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();
			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] sites = getResources().getStringArray(R.array.default_sites);
		
		builder.setTitle(R.string.widget_configure_title)
               .setItems(sites, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                	   Intent resultValue = new Intent();
           			   resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
           			   setResult(Activity.RESULT_OK, resultValue);
           			
           			   SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WidgetConfigurationActivity.this);
           			   SharedPreferences.Editor editor = pref.edit();
           			   String widgets = pref.getString("widgets", "");
           			   // Each id is followed by a comma: "" becomes "12," and then "12,15,".
           			   // WidgetProvider's delete regex relies on that trailing comma.
           			   widgets += widgetId + ",";
           			   editor.putString("widgets", widgets);
           			   // which indexes the labels in default_sites and the values in
           			   // default_sites_values_int, so both arrays must stay in the same order.
           			   editor.putInt("widget_" + widgetId, getResources().getIntArray(R.array.default_sites_values_int)[which]);
           			   // The commit is synchronous and has to come before refreshWidget, because
           			   // updateWidget reloads the types from these preferences.
           			   editor.commit();
           			
           			   refreshWidget(getApplicationContext());
           			   finish();
                   }
               });
		
		// The dialog can't be dismissed, so the user has to pick a site.
		builder.setCancelable(false);
		builder.show();
	}
	
	public void refreshWidget(Context context) {
		WidgetProvider.updateWidget(context, AppWidgetManager.getInstance(context), widgetId);
	}
}
