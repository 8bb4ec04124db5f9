/*
 * Settings screen for devices below Honeycomb, built as one preference activity from four XML
 * resources. onCreate themes it from the "type" extra, wires the change listeners and disables the
 * notification options when notifications are off. onResume fills the list summaries from stored
 * values, and onPreferenceChange keeps summaries and dependent state in step as the user edits. A
 * change of article theme sets result 22 so that the launching site screen restarts.
 */
package com.cytaria.app.activities;

import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cytaria.app.R;
import com.cytaria.app.utils.FontUtils;
import com.cytaria.app.utils.IntentUtils;
import com.cytaria.app.utils.PreferencesUtils;
import com.cytaria.app.utils.ThemeUtils;

import java.util.Set;

public class PreferencesActivity extends SherlockPreferenceActivity implements
		OnPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The site type comes from the caller's getThemeType, and 0 is used when the extra is
		// absent.
		short type = getIntent().getShortExtra("type", (short) 0);
		setTheme(ThemeUtils.getDefaultTheme(type));
		
		addPreferencesFromResource(R.xml.preferences_articles);
		addPreferencesFromResource(R.xml.preferences_comments);
		addPreferencesFromResource(R.xml.preferences_notifications);
		addPreferencesFromResource(R.xml.preferences_special);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		applySiteTheme(type);	
		
		// The notification listeners are attached only when the notification sites preference
		// exists in the loaded resources, so the activation listener depends on that preference
		// too.
		if (findPreference(getString(R.string.preferences_notifications_sites_key)) != null) {
			findPreference(getString(R.string.preferences_notifications_sites_key))
					.setOnPreferenceChangeListener(this);
			findPreference(getString(R.string.preferences_notifications_activated_key))
					.setOnPreferenceChangeListener(this);
		}
		findPreference(getString(R.string.pref_readArticles_theme_key))
				.setOnPreferenceChangeListener(this);
		findPreference(getString(R.string.preferences_default_sites_key))
				.setOnPreferenceChangeListener(this);
		findPreference(getString(R.string.preferences_comments_type_key))
				.setOnPreferenceChangeListener(this);
		findPreference(getString(R.string.pref_special_special_key))
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(IntentUtils
								.createViewIntent(getString(R.string.special_url)));
						return true;
					}
				});
		// The activation flag defaults to true, so the dependent options stay enabled until
		// notifications are turned off.
		if (!getPreferenceManager().getSharedPreferences().getBoolean(
				getString(R.string.preferences_notifications_activated_key), true)) {
			findPreference(getString(R.string.pref_notifications_feature_key)).setEnabled(
					false);
			findPreference(getString(R.string.preferences_notifications_sites_key))
					.setEnabled(false);
		}
	}

	/**
	 * Stored list values are strings that parse to integers. The comments and theme values index
	 * their string arrays directly, while the default site type is first mapped through
	 * ThemeUtils. With nothing stored, each uses "0", so the first comments and theme labels are
	 * shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		int defaultSiteType = Integer.parseInt(getPreferenceManager().getSharedPreferences()
				.getString(getString(R.string.preferences_default_sites_key), "0"));
		findPreference(getString(R.string.preferences_default_sites_key)).setSummary(
				getResources().getStringArray(R.array.default_sites)[ThemeUtils.getDefaultSiteIndex(this, defaultSiteType)]);
		int commentsType = Integer.parseInt(getPreferenceManager().getSharedPreferences()
				.getString(getString(R.string.preferences_comments_type_key), "0"));
		findPreference(getString(R.string.preferences_comments_type_key)).setSummary(
				getResources().getStringArray(R.array.comments_type)[commentsType]);
		String theme = getPreferenceManager().getSharedPreferences().getString(
				getString(R.string.pref_readArticles_theme_key), "0");
		findPreference(getString(R.string.pref_readArticles_theme_key)).setSummary(
				getResources().getStringArray(R.array.themes_type)[Integer
						.valueOf(theme)]);
	}
	
	/**
	 * Finds the position of the site type in default_sites_values_int by linear search and uses it
	 * for both the bar color and the icon. If the type equals the third value, siteIndex is 2; a
	 * type with no match leaves it at 0, which gives the first site's style.
	 */
	protected void applySiteTheme(int defaultSiteType) {
		// Get array of default sites values
		final int[] sites = getResources().getIntArray(R.array.default_sites_values_int);
		int siteIndex = 0;
		for (int i = 0; i < sites.length; ++i) {
			if (sites[i] == defaultSiteType) {
				siteIndex = i;
				break;
			}
		}
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getIntArray(
						R.array.sites_colors_drawables)[siteIndex]));
		// Re-applies the custom font to the activity title, which the action bar shows.
		getSupportActionBar().setTitle(
				FontUtils.applyFont(
						this,
						getTitle()
								.toString()));
		getSupportActionBar().setIcon(BaseSiteActivity.siteIcons[siteIndex]);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		int itemId = item.getItemId();
		// Home returns to the caller with the reverse transition pair.
		if (itemId == android.R.id.home) {
			overridePendingTransition(R.anim.open_main, R.anim.close_next);
			finish();
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	/**
	 * Every branch returns true, so each new value is saved.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals(getString(R.string.preferences_notifications_sites_key))) {
			// The values arrive as a Set of strings and are matched against the strings "1" and
			// "3". Each match sets its per-site flag, and a value missing from the selection
			// clears its flag.
			Set<?> values = (Set<?>) newValue;
			Editor editor = getPreferenceManager().getSharedPreferences().edit();
			editor.putBoolean(getString(R.string.preferences_notifications_sites_frandroid),
					values.contains(String.valueOf(1)));
			editor.putBoolean(getString(R.string.preferences_notifications_sites_frawin),
					values.contains(String.valueOf(3)));
			PreferencesUtils.commitEditor(editor);
		} else if (preference.getKey().equals(getString(R.string.pref_readArticles_theme_key))) {
			preference.setSummary(getResources()
					.getStringArray(R.array.themes_type)[Integer.parseInt((String) newValue)]);
			// Asks the calling activity to restart with the new theme
			setResult(22);
		} else if (preference.getKey().equals(getString(R.string.preferences_default_sites_key))) {
			// The stored value is a site type rather than a position, so it passes through
			// ThemeUtils before indexing default_sites.
			preference.setSummary(getResources()
					.getStringArray(R.array.default_sites)[ThemeUtils.getDefaultSiteIndex(this, Integer.parseInt((String) newValue))]);
		} else if (preference.getKey().equals(getString(R.string.preferences_comments_type_key))) {
			preference.setSummary(getResources()
					.getStringArray(R.array.comments_type)[Integer.parseInt((String) newValue)]);
		} else {
			// Reached for the notifications activation switch, the only other key given this
			// listener; its Boolean value enables or disables the feature and sites options
			// together.
			findPreference(getString(R.string.pref_notifications_feature_key))
					.setEnabled((Boolean) newValue);
			findPreference(getString(R.string.preferences_notifications_sites_key)).setEnabled(
					(Boolean) newValue);
		}
		return true;
	}

	/**
	 * The transition is overridden after the default back handling has finished the screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.open_main, R.anim.close_next);
	}
}
