/*
 * Hosts the comments of one article. The site type comes from the saved state or the intent and,
 * with the reading-theme preference, picks the theme. With the comments-type preference it also
 * picks one of two layouts, each holding a fragment under R.id.comments. Only the field for the
 * fragment that matches the layout is set, and onBackPressed asks that fragment to close its form
 * before leaving. The article id and types are saved in onSaveInstanceState, so a recreated
 * activity reloads the same comments.
 */
package com.cytaria.app.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cytaria.app.R;
import com.cytaria.app.fragments.CommentsClassicalFragment;
import com.cytaria.app.fragments.CommentsFragment;
import com.cytaria.app.utils.SiteUtils;
import com.cytaria.app.utils.ThemeUtils;
import com.cytaria.app.database.InitArticleJSON;

/**
 * Activity container for comments.
 *
 */
public class CommentsActivity extends BaseSiteActivity {

    /** Current active site. */
    private short globalType;

    /** Comment fragment used with the optimized layout. */
    private CommentsFragment commentsFragment;

    /** Comment fragment used with the classical layout. */
    private CommentsClassicalFragment classicalFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        String commentsType;
        // A saved globalType wins over the intent, so a recreated activity keeps its site; 0 is
        // the fallback in both cases.
        if (savedInstanceState != null) {
            this.globalType = savedInstanceState.getShort("globalType", (short) 0);
        } else {
            this.globalType = this.getIntent().getShortExtra("globalType", (short) 0);
        }

		this.setTheme(
			ThemeUtils.getTheme(
                this.globalType,
				PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_readArticles_theme_key), "0")
			)
		);

        commentsType = PreferenceManager.getDefaultSharedPreferences(this).getString(this.getString(R.string.preferences_comments_type_key), "0");
        try {
            // The optimized layout is used only when the preference is "0" and the site is not
            // TYPE_IADDICT. For example, preference "1", or TYPE_IADDICT with any preference,
            // gives the classical layout.
            if (commentsType.equals("0") && this.globalType != InitArticleJSON.TYPE_IADDICT) {
                this.setContentView(R.layout.comments_optimized);
                this.commentsFragment = (CommentsFragment) this.getSupportFragmentManager().findFragmentById(R.id.comments);
            } else {
                this.setContentView(R.layout.comments_classical);

                this.classicalFragment = (CommentsClassicalFragment) this.getSupportFragmentManager().findFragmentById(R.id.comments);
            }
        } catch (Exception e) {
            this.finish();
            return;
        }
        int articleId;

        if (savedInstanceState != null) {
            articleId = savedInstanceState.getInt("articleId");
        } else {
            articleId = this.getIntent().getIntExtra("articleId", 0);
        }

        // Same test as the layout choice, so the fragment that is loaded is the one that was
        // found.
        if (commentsType.equals("0") && this.globalType != InitArticleJSON.TYPE_IADDICT) {
            this.commentsFragment.loadComments(
                this.getIntent().getShortExtra("articleType", (short) 0),
                articleId
            );
        } else {
            // The classical fragment also takes the site type, read here from the intent rather
            // than from the restored field.
            this.classicalFragment.loadComments(
                this.getIntent().getShortExtra("articleType", (short) 0),
                this.getIntent().getShortExtra("globalType", (short) 0),
                articleId
            );
        }

        // The site index for the action bar style, like the tracked URL's site, is looked up from
        // the intent's globalType.
        int siteIndex = ThemeUtils.getDefaultSiteIndex(this, this.getIntent().getShortExtra("globalType", (short) 0));
        this.applySiteStyle(
            this.getResources().getStringArray(R.array.sites_names)[siteIndex],
            siteIndex
        );

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        this.tracker.trackPageView(SiteUtils.getBaseUrlOrHumanoid(this, this.globalType) + "comments/" + articleId);
    }

    @Override
    public short getThemeType() {
        return this.globalType;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Values are copied from the intent, not from fields, so the intent's own extras are what
        // survive recreation.
        savedInstanceState.putInt("articleId", this.getIntent().getIntExtra("articleId", 0));
        savedInstanceState.putShort("articleType", this.getIntent().getShortExtra("articleType", (short) 0));
        savedInstanceState.putShort("globalType", this.getIntent().getShortExtra("globalType", (short) 0));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.comments, menu);

		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the up button is handled here: it finishes with the back animation, and any other
        // item goes to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                this.overridePendingTransition(R.anim.open_main, R.anim.close_next);
                result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

	@Override
	public void onBackPressed() {
		// Let the comments fragment consume the back press first
        boolean handled = false;
        // At most one fragment field is set, matching the layout chosen in onCreate. If that
        // fragment reports it closed an open form, the activity stays open.
        if (this.commentsFragment != null) {
            handled = this.commentsFragment.closeFormIfOpen();
        } else if (this.classicalFragment != null) {
            handled = this.classicalFragment.closeFormIfOpen();
        }

		if (!handled) {
			super.onBackPressed();
		}

        this.overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }
}
