/*
 * Base for action-bar screens opened from the site screens. onCreate turns on the home-as-up
 * button, and pressing it closes the screen with the back transition. Subclasses call
 * applySiteStyle to color the bar and set the title and icon for a site type.
 */
package com.cytaria.app.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cytaria.app.R;
import com.cytaria.app.utils.FontUtils;
import com.cytaria.app.utils.ThemeUtils;

public class BaseActionBarActivity extends SherlockFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.open_main, R.anim.close_next);
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}
	
	/**
	 * The site type is turned into a position by ThemeUtils, and that position must be valid in
	 * both sites_colors_drawables and BaseSiteActivity.siteIcons.
	 */
	protected void applySiteStyle(int siteType, String title) {
		int siteIndex = ThemeUtils.getDefaultSiteIndex(this, siteType);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getIntArray(
						R.array.sites_colors_drawables)[siteIndex]));
		getSupportActionBar().setTitle(FontUtils.applyFont(this, title));
		getSupportActionBar().setIcon(BaseSiteActivity.siteIcons[siteIndex]);
	}
	
}
