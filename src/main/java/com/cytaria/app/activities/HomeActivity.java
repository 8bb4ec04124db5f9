package com.cytaria.app.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.Menu;
import com.cytaria.app.R;
import com.cytaria.app.fragments.ListArticlesFragment;
import com.cytaria.app.fragments.PageChangeListener;
import com.cytaria.app.utils.RateDialogUtils;
import com.cytaria.app.utils.ThemeUtils;
import com.cytaria.app.utils.gcm.GcmRegistrar;
import com.cytaria.app.utils.listener.Callback;

/**
 * Launcher: the site menu beside the article list. The site comes from the "type" extra, else
 * from the default site preference.
 */
public class HomeActivity extends BaseSiteActivity implements Callback, PageChangeListener {

	private ListArticlesFragment listFragment;
	private short currentType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
			currentType = savedInstanceState.getShort("currentType");
		else
			currentType = getIntent().getShortExtra("type", Short.parseShort(PreferenceManager.getDefaultSharedPreferences(this)
					.getString(getString(R.string.preferences_default_sites_key), "0")));

		// Applied before setContentView so the inflated layout uses the site's theme.
		setTheme(ThemeUtils.getTheme(currentType,
				PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_readArticles_theme_key), "0")));
		setContentView(R.layout.home);

		listFragment = (ListArticlesFragment) getSupportFragmentManager().findFragmentById(R.id.listArticlesFragment);
		listFragment.initialType = currentType;

		int siteIndex = ThemeUtils.getDefaultSiteIndex(this, currentType);
		applySiteStyle(getResources().getStringArray(R.array.sites_names)[siteIndex], siteIndex);

		if (savedInstanceState == null) {
			GcmRegistrar.checkRegistration(this);
			RateDialogUtils.showRateDialog(this, currentType);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putShort("currentType", currentType);
	}

	/**
	 * Called by MenuFragment with the chosen site type and its position in the site arrays.
	 */
	@Override
	public void onPageChanged(int siteType, int position) {
		currentType = (short) siteType;
		getIntent().putExtra("type", currentType);
		listFragment.changeSite(currentType);
		applySiteStyle(getResources().getStringArray(R.array.sites_names)[position], position);
	}

	@Override
	public short getThemeType() {
		return currentType;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	// The menu always stands beside the list, so an empty list or its first page changes nothing
	// here.
	@Override
	public void onNoArticles() {
	}

	@Override
	public void onFirstPageLoaded() {
	}
}
