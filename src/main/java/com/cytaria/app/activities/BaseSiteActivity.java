/*
 * Abstract base for the site screens: it sets up a Google Analytics tracker, styles the action bar
 * per site, and handles the settings and about menu items. Every launch goes through
 * startActivityForResult, so a result code of 22 comes back here. The preferences screens set that
 * code when the article theme changes. On receiving it, the activity passes 22 to its own caller
 * and relaunches itself from its starting intent, so each screen in the stack restarts in turn and
 * picks up the new theme.
 */
package com.cytaria.app.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytaria.app.R;
import com.cytaria.app.fragments.AboutDialogFragment;
import com.cytaria.app.utils.DeviceUtils;
import com.cytaria.app.utils.FontUtils;

public abstract class BaseSiteActivity extends SherlockFragmentActivity {
	
	/**
	 * Public so that code holding the activity can send hits; it is null until onCreate runs.
	 */
	public Tracker tracker;
	private GoogleAnalytics analytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.getTracker("UA-00000000-0");
	}

	// ################################ Activities utils ################################ 
	
	final protected static int[] siteIcons = new int[] { R.drawable.ic_menu_humanoid,
		R.drawable.ic_menu_frandroid, R.drawable.ic_menu_frawin, R.drawable.ic_menu_iaddict };
	
	/**
	 * Code 22 is acted on whatever the request code was, so a child that received it from deeper
	 * in the stack passes it on here too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 22) {
			// The intent is read before finish so the same screen starts again with the same
			// extras; the new start goes through the startActivity override below.
			final Intent intent = getIntent();
			setResult(22);
			finish();
			startActivity(intent);
		}
	}
	
	/**
	 * Every plain launch becomes a for-result launch with request code 0, so the restart code can
	 * reach this activity from any child.
	 */
	@Override
	public void startActivity(Intent intent) {
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Sent as the "type" extra to the settings and about screens; the settings screens hand it to
	 * ThemeUtils to pick their theme and bar style.
	 */
	protected abstract short getThemeType();
	
	/**
	 * A siteIndex of -1 or below keeps the given title and the default bar style.
	 * Otherwise it indexes sites_colors_drawables, sites_names and siteIcons, which must be
	 * aligned, and the site name replaces the title.
	 */
	protected void applySiteStyle(final String title, final int siteIndex) {
		getSupportActionBar().setTitle(FontUtils.applyFont(this, title));
		invalidateOptionsMenu();
		if (siteIndex > -1) {
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(getResources().getIntArray(
							R.array.sites_colors_drawables)[siteIndex]));
			getSupportActionBar().setTitle(FontUtils.applyFont(this, 
					getResources().getStringArray(R.array.sites_names)[siteIndex]));
			getSupportActionBar().setLogo(siteIcons[siteIndex]);
		}
	}

	// ################################ ActionBarSherlock ################################

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case R.id.settings:
			Intent settingsIntent;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
				settingsIntent = new Intent(BaseSiteActivity.this, PreferencesActivity.class);
			else 
				settingsIntent = new Intent(BaseSiteActivity.this, PreferencesActivityV11.class);
			
			// Request code 22 marks the settings launch, but the result handling above checks only
			// the result code.
			settingsIntent.putExtra("type", getThemeType());
			startActivityForResult(settingsIntent, 22);
			overridePendingTransition(R.anim.open_next, R.anim.close_main);
			break;
		case R.id.about:
			if (DeviceUtils.isTablet(this)) {
				Intent aboutIntent;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
					aboutIntent = new Intent(BaseSiteActivity.this, AboutActivity.class);
				else 
					aboutIntent = new Intent(BaseSiteActivity.this, AboutActivity.class);
				aboutIntent.putExtra("type", getThemeType());
				startActivity(aboutIntent);
				overridePendingTransition(R.anim.open_next, R.anim.close_main);
			} else {
				final AboutDialogFragment about = AboutDialogFragment.newInstance(getThemeType());
				about.show(getFragmentManager(), "about");
			}
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}
}
