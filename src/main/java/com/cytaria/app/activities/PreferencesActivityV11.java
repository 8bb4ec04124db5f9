/*
 * Settings screen for Honeycomb and later: it themes itself from the "type" extra, shows
 * PreferencesFragment as its whole content, and styles the action bar for the site type with the
 * settings title; back leaves with the reverse transition.
 */
package com.cytaria.app.activities;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Build;

import com.cytaria.app.R;
import com.cytaria.app.utils.ThemeUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesActivityV11 extends BaseActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		short type = getIntent().getShortExtra("type", (short) 0);
		setTheme(ThemeUtils.getDefaultTheme(type));
		
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PreferencesFragment())
				.commit();
		applySiteStyle(type, getString(R.string.settings));
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.open_main, R.anim.close_next);
	}
}
