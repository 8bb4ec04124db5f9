/*
 * Fragment form of the settings list used by PreferencesActivityV11, with the same behavior as
 * PreferencesActivity. Four XML resources are merged into one list, summaries are filled from
 * stored values on resume, and edits update the summaries and notification state. Calls that need
 * a context go through the host activity, so the fragment must be attached when these callbacks
 * run. A change of article theme sets result 22 on the host activity, which BaseSiteActivity
 * treats as a request to restart.
 */
package com.cytaria.app.activities;

import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;

import com.cytaria.app.R;
import com.cytaria.app.utils.IntentUtils;
import com.cytaria.app.utils.PreferencesUtils;
import com.cytaria.app.utils.ThemeUtils;

import java.util.Set;

public class PreferencesFragment extends PreferenceFragment implements
		OnPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences_articles);
		addPreferencesFromResource(R.xml.preferences_comments);
		addPreferencesFromResource(R.xml.preferences_notifications);
		addPreferencesFromResource(R.xml.preferences_special);
		
		// Both notification listeners are attached only when the sites preference is present in
		// the loaded resources.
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
		// With no stored flag, notifications count as on, so the feature and sites options are
		// disabled only after the user turns them off.
		if (!getPreferenceManager().getSharedPreferences().getBoolean(
				getActivity().getString(R.string.preferences_notifications_activated_key), true)) {
			findPreference(getString(R.string.pref_notifications_feature_key)).setEnabled(
					false);
			findPreference(getString(R.string.preferences_notifications_sites_key))
					.setEnabled(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A missing value defaults to "0". The default site is mapped from site type to array
		// position by ThemeUtils, while the comments and theme values index their arrays directly.
		int defaultSiteType = Integer.parseInt(getPreferenceManager().getSharedPreferences()
				.getString(getString(R.string.preferences_default_sites_key), "0"));
		findPreference(getString(R.string.preferences_default_sites_key)).setSummary(
				getResources().getStringArray(R.array.default_sites)[ThemeUtils.getDefaultSiteIndex(getActivity(), defaultSiteType)]);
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
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals(getString(R.string.preferences_notifications_sites_key))) {
			// The selection arrives as a Set of strings. The frandroid flag follows whether "1" is
			// in it and the frawin flag whether "3" is, so deselecting a site clears its flag. For
			// example, a selection holding only "1" stores true and false.
			Set<?> values = (Set<?>) newValue;
			Editor editor = getPreferenceManager().getSharedPreferences().edit();
			editor.putBoolean(getString(R.string.preferences_notifications_sites_frandroid),
					values.contains(String.valueOf(1)));
			editor.putBoolean(getString(R.string.preferences_notifications_sites_frawin),
					values.contains(String.valueOf(3)));
			PreferencesUtils.commitEditor(editor);
		} else if (preference.getKey().equals(getString(R.string.pref_readArticles_theme_key))) {
			// Stored theme values are array positions, so the parsed string indexes themes_type
			// directly.
			preference.setSummary(getResources()
					.getStringArray(R.array.themes_type)[Integer.parseInt((String) newValue)]);
			// Asks the calling activity to restart with the new theme
			getActivity().setResult(22);
		} else if (preference.getKey().equals(getString(R.string.preferences_default_sites_key))) {
			preference.setSummary(getResources()
					.getStringArray(R.array.default_sites)[ThemeUtils.getDefaultSiteIndex(
											getActivity(), Integer.parseInt((String) newValue))]);
		} else if (preference.getKey().equals(getString(R.string.preferences_comments_type_key))) {
			preference.setSummary(getResources()
					.getStringArray(R.array.comments_type)[Integer.parseInt((String) newValue)]);
		} else {
			// Among the keys given this listener, only the activation switch reaches this branch;
			// its Boolean value toggles both dependent options.
			findPreference(getString(R.string.pref_notifications_feature_key))
					.setEnabled((Boolean) newValue);
			findPreference(getString(R.string.preferences_notifications_sites_key)).setEnabled(
					(Boolean) newValue);
		}
		// The change is always accepted, so the new value is saved after the side effects above.
		return true;
	}
}
