/*
 * Shows the about page for one site. It reads the site type from the intent's "type" extra, 0 when
 * absent, themes the activity for it, fills the whole content area with the about fragment and
 * styles the action bar.
 */
package com.cytaria.app.activities;

import android.os.Bundle;

import com.cytaria.app.R;
import com.cytaria.app.fragments.AboutPageFragment;
import com.cytaria.app.utils.ThemeUtils;

public class AboutActivity extends BaseActionBarActivity {

    private short type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.type = this.getIntent().getShortExtra("type", (short) 0);

        // The theme is set before the fragment transaction, so the fragment's views inflate with
        // it.
        this.setTheme(ThemeUtils.getDefaultTheme(this.type));

        this.getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, AboutPageFragment.newInstance(this.type))
                .commit();

        this.applySiteStyle(this.type, this.getString(R.string.about));
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.open_main, R.anim.close_next);
	}
}
