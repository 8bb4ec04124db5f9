/*
 * Shows a full-screen, swipeable gallery of the image URLs passed in the intent's "urls" extra,
 * with the action bar hidden. The pager opens at the "current" extra, or at the saved position
 * after recreation. A text indicator shows the one-based page number and the total, and it is
 * updated on every page change.
 */
package com.cytaria.app.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;

import com.cytaria.app.R;
import com.cytaria.app.ui.HackyViewPager;
import com.cytaria.app.ui.fonts.RobotoTextView;
import com.cytaria.app.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * Activity in charge of displaying a full gallery of images.
 *
 * Shows the URLs provided in the intent in a swipeable pager.
 *
 */
public class GalleryActivity extends BaseSiteActivity implements ViewPager.OnPageChangeListener {

    private HackyViewPager pager;
    private RobotoTextView indicator;

    private short type;

    ArrayList<String> urls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().hide();

        this.setContentView(R.layout.gallery);

        // Read before the adapter is created and attached to the pager.
        this.urls = this.getIntent().getStringArrayListExtra("urls");

        pager = (HackyViewPager) this.findViewById(R.id.pager);
        indicator = (RobotoTextView) this.findViewById(R.id.indicator);

        pager.setAdapter(new GalleryPagerAdapter(this));
        pager.setPageMargin(DeviceUtils.dpToPx(5, this.getApplicationContext()));
        pager.setCurrentItem(this.getIntent().getIntExtra("current", 0));
        pager.setOnPageChangeListener(this);

        // Example: opened at index 2 of 5 images, the indicator is formatted from 3 and 5 through
        // R.string.page, and the result is parsed as HTML.
        indicator.setText(Html.fromHtml(this.getString(
            R.string.page,
            pager.getCurrentItem() + 1,
            pager.getAdapter().getCount()
        )));

        // The saved position overrides the intent's start position. The listener registered above
        // updates the indicator when the page changes.
        if (savedInstanceState != null) {
            pager.setCurrentItem(savedInstanceState.getInt("current"));
        }

        this.type = this.getIntent().getShortExtra("type", (short) 0);
    }

    @Override
    protected short getThemeType() {
        // The action bar is hidden, so no site theming is needed here.
        return 0;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("current", pager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        indicator.setText(Html.fromHtml(this.getString(
            R.string.page,
            position + 1,
            pager.getAdapter().getCount()
        )));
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
