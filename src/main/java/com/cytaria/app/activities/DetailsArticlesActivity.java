/*
 * Pages through a list of articles with a ViewPager, one page per article id. The ids, their
 * types, the useGlobalType flags and the start position come from the intent, or from the saved
 * state when there is no intent. The adapter built from them is shared by onPageSelected and
 * isCurrentPosition. A loadListArticles extra instead sends the user back to the home activity. On
 * resume the stored notification lists are cleared, and each page change sets the action bar's
 * navigation mode by whether the shown article has a table of contents.
 */
package com.cytaria.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.MenuItem;
import com.cytaria.app.R;
import com.cytaria.app.adapters.ArticleFragmentPagerAdapter;
import com.cytaria.app.fragments.ArticleDetailsFragment;
import com.cytaria.app.utils.DeviceUtils;
import com.cytaria.app.utils.PreferencesUtils;
import com.cytaria.app.utils.SiteUtils;
import com.cytaria.app.utils.ThemeUtils;
import com.actionbarsherlock.app.ActionBar;

/**
 * Displays details pages for the provided articles IDs.
 *
 */
public class DetailsArticlesActivity extends BaseSiteActivity implements ViewPager.OnPageChangeListener {

    /**
     * Built in onCreate before the page listener is registered; its articleIds array is what
     * isCurrentPosition compares against.
     */
    private ArticleFragmentPagerAdapter adapter;
    private ViewPager pager;

    /** Identifies the current loaded site. */
    private short currentType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asked to reload the article list: go back home instead
        if (this.getIntent().getBooleanExtra("loadListArticles", false)) {
            // The rest of onCreate is skipped, so no layout, adapter, listener or tracking is set
            // up on this path.
            this.returnToHome();
        } else {
            this.setTheme(ThemeUtils.getTheme(
                    (short) 1, // WARNING : hardcoding value for sites theme
                    PreferenceManager.getDefaultSharedPreferences(this).getString(this.getString(R.string.pref_readArticles_theme_key), "0")
            ));

            this.setContentView(R.layout.detailsarticles);
            pager = (ViewPager) this.findViewById(R.id.content);

            if (this.getIntent() == null && savedInstanceState == null) {
                this.finish();
            }

            int currentArticle = 0;

            if (this.getIntent() != null) {

                // The site type from the intent drives the action bar style, the adapter's type
                // argument and the tracked URL.
                this.currentType = this.getIntent().getShortExtra("currentType", (short) 0);

                int siteIndex = ThemeUtils.getDefaultSiteIndex(this, this.currentType);

                this.applySiteStyle(
                    this.getResources().getStringArray(R.array.sites_names)[siteIndex],
                    siteIndex
                );

                // The tracked article id is the one at the requested position. If that index is
                // out of range, the first id is used, or 0 when there is no array. Example: ids
                // {12, 40, 7} with position 5 gives 12.
                try {
                    currentArticle = this.getIntent().getIntArrayExtra("listArticles")[this.getIntent().getIntExtra("position", 0)];
                } catch (Exception e) {
                    if (this.getIntent().getIntArrayExtra("listArticles") != null) {
                        currentArticle = this.getIntent().getIntArrayExtra("listArticles")[0];
                    } else {
                        currentArticle = 0;
                    }
                }

                // The three parallel arrays and currentType are handed to the adapter as they are.
                this.adapter = new ArticleFragmentPagerAdapter(
                        this.getSupportFragmentManager(),
                        this.getIntent().getIntArrayExtra("listArticles"),
                        this.getIntent().getShortArrayExtra("listArticlesTypes"),
                        this.getIntent().getBooleanArrayExtra("useGlobalType"),
                        currentType
                );

                pager.setAdapter(adapter);
                // setCurrentItem runs after setAdapter, since the pager needs its pages before it
                // can move to one.
                pager.setCurrentItem(this.getIntent().getIntExtra("position", 0));
            } else if (savedInstanceState != null) {
                this.currentType = savedInstanceState.getShort("currentType", (short) 0);
                currentArticle = savedInstanceState.getIntArray("listArticles")[savedInstanceState.getInt("position", 0)];

                this.applySiteStyle(
                    this.getResources().getStringArray(R.array.sites_names)[this.currentType],
                    this.currentType
                );

                adapter = new ArticleFragmentPagerAdapter(
                        this.getSupportFragmentManager(),
                        savedInstanceState.getIntArray("listArticles"),
                        savedInstanceState.getShortArray("listArticlesTypes"),
                        savedInstanceState.getBooleanArray("useGlobalType"),
                        this.currentType
                );

                pager.setAdapter(adapter);
                pager.setCurrentItem(savedInstanceState.getInt("position", 0));
            }

            // The listener is added after the first setCurrentItem, so selecting the start page
            // does not call onPageSelected.
            pager.setOnPageChangeListener(this);

            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);

            this.tracker.trackPageView(SiteUtils.getBaseUrlOrHumanoid(this, this.currentType) + "?p=" + currentArticle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both the notification ids list and its types list are cleared each time the activity
        // returns to the foreground, so neither is left without the other.
        PreferencesUtils.clearIntList(
            PreferenceManager.getDefaultSharedPreferences(this),
            "notifications_array",
            this.getApplicationContext()
        );

        PreferencesUtils.clearIntList(
            PreferenceManager.getDefaultSharedPreferences(this),
            "notifications_array_types",
            this.getApplicationContext()
        );
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The position comes from the pager, so a swipe survives recreation; the arrays are copied
        // from the intent.
        savedInstanceState.putInt("position", pager.getCurrentItem());
        savedInstanceState.putInt("currentType", this.getIntent().getShortExtra("currentType", (short) 0));
        savedInstanceState.putIntArray("listArticles", this.getIntent().getIntArrayExtra("listArticles"));
        savedInstanceState.putShortArray("listArticlesTypes", this.getIntent().getShortArrayExtra("listArticlesTypes"));
        savedInstanceState.putBooleanArray("useGlobalType", this.getIntent().getBooleanArrayExtra("useGlobalType"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                this.returnToHome();

                this.overridePendingTransition(R.anim.open_main, R.anim.close_next);
                result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Returns the user to the home activity.
     */
    private void returnToHome() {
        Intent openParent = new Intent(this, HomeActivity.class);

        // The flags ask Android to bring back an existing home activity instead of stacking
        // another; this activity then finishes either way.
        openParent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openParent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        this.startActivity(openParent);
        this.finish();
    }

    /**
     * True only when the given id is the article on the visible page. For ids {12, 40, 7} on page
     * 1, only 40 matches.
     */
    public boolean isCurrentPosition(int articleId) {
        return articleId == adapter.articleIds[pager.getCurrentItem()];
    }

    @Override
    public short getThemeType() {
        return this.currentType;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A null fragment leaves the action bar as it is.
        ArticleDetailsFragment fragment = (ArticleDetailsFragment) this.adapter.getFragmentAt(position);

        if (fragment != null) {
            // Articles with a table of contents set up their own list navigation. Otherwise, if
            // the bar is still in list mode from an earlier page, it returns to standard mode and
            // shows the title again when the device should show one.
            if (fragment.hasTableOfContents) {
                fragment.setupNavigation();
            } else if (this.getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST && !fragment.hasTableOfContents) {
                // Leaving list navigation mode
                if (DeviceUtils.shouldShowTitle(this)) {
                    this.getSupportActionBar().setDisplayShowTitleEnabled(true);
                }

                this.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        this.overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }
}
