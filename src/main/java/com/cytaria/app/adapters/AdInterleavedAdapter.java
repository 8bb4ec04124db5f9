package com.cytaria.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.cytaria.app.R;
import com.swelen.ads.m;
import com.swelen.ads.r;

/**
 * Wrapping adapter for the articles feed to insert advertisements.
 */
public class AdInterleavedAdapter extends BaseAdapter {

    private Context context;

    public ArticleListAdapter sourceAdapter;

    /**
     * Read from resources; getCount divides by adInterval - 1, so it must be above 1. One makes
     * getCount throw ArithmeticException.
     */
    private int adInterval;
    /**
     * Row type returned for ad rows. It and viewTypeNextPage must differ from every type the source
     * adapter returns.
     */
    private final int viewTypeAd = 3;
    /**
     * Row type of the last row, the next-page row, while it is enabled. That row uses the
     * listarticles_bottom layout.
     */
    private final short viewTypeNextPage = 2;
    private boolean nextPageEnabled;

    private RelativeLayout topAdView;
    private RelativeLayout bottomAdView;

    /**
     * Constructor that will wrap the list adapter passed to it.
     * @param context
     * @param sourceAdapter Data source that will be put inside the current adapter.
     */
    public AdInterleavedAdapter(Context context, ArticleListAdapter sourceAdapter) {
        super();

        this.sourceAdapter = sourceAdapter;
        this.context = context;

        this.nextPageEnabled = true;

        this.adInterval = context.getResources().getInteger(R.integer.ad_every);

        // Only these two ad containers exist, and every ad row reuses one of them.
        topAdView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.ad_madserve, null);
        bottomAdView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.ad_madserve, null);

        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.madserve_width), (int) context.getResources().getDimension(R.dimen.madserve_height));
        bannerParams.addRule(RelativeLayout.BELOW, R.id.title);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The context is cast to Activity here and in the listeners, so this adapter must be built
        // with an Activity.
        final r topAd = new r((Activity) context, context.getString(R.string.swelen_ban));

        topAd.setAdListener(new m() {

            @Override
            public void b(r ad) {

            }

            @Override
            public void a(final r ad, int errorCode) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Collapse the ad view
                        ad.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                    }
                });
            }

            @Override
            public void c(r ad) {

            }

            @Override
            public void d(r ad) {

            }

            @Override
            public boolean a(r ad) {
                return true;
            }
        });

        // Both banners share this one LayoutParams instance and the id R.id.ad, placed below
        // R.id.title and centred.
        topAd.setLayoutParams(bannerParams);
        topAd.setId(R.id.ad);


        final r bottomAd = new r((Activity) context, context.getString(R.string.swelen_ban));

        bottomAd.setAdListener(new m() {

            @Override
            public void b(r ad) {

            }

            @Override
            public void a(final r ad, int errorCode) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Collapse the ad view
                        ad.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                    }
                });
            }

            @Override
            public void c(r ad) {

            }

            @Override
            public void d(r ad) {

            }

            @Override
            public boolean a(r ad) {
                return true;
            }
        });

        bottomAd.setLayoutParams(bannerParams);
        bottomAd.setId(R.id.ad);

        topAdView.addView(topAd);
        bottomAdView.addView(bottomAd);
    }

    /**
     * Refreshes the wrapped adapter's observers as well as this adapter's.
     */
    public void notifyDataSetChanged() {
        sourceAdapter.notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    /**
     * Drops the trailing bottom row, so getCount shrinks by one and the last position goes back to
     * the ordinary type rules.
     */
    public void disableNextPage() {
        this.nextPageEnabled = false;
        notifyDataSetChanged();
    }

    /**
     * Update the local cursor of the data source.
     * Use this if the content of the database changes.
     * @param cursor New cursor to replace the current one.
     */
    public void swapCursor(Cursor cursor) {
        // Does not notify observers, so call notifyDataSetChanged afterwards to refresh the list.
        this.sourceAdapter.setCursor(cursor);
    }

    /**
     * Adds the ad rows as getItemViewType places them, at each multiple of adInterval: after the
     * first adInterval articles, then after every adInterval - 1 more. Plus the bottom row while
     * it is enabled. Example: 25 articles with adInterval 10 gives 25 + 2 + 1 = 28 rows.
     */
    public int getCount() {

        int totalAdSlots = (sourceAdapter.getCount() > 0) ? (sourceAdapter.getCount() - 1) / (adInterval - 1) : 0;

        return sourceAdapter.getCount() + totalAdSlots  + ((nextPageEnabled) ? 1 : 0);
    }

    public Object getItem(int position) {
        try {
            // Ad rows have no data item. Any exception in the lookup below also yields an empty
            // string.
            if (this.getItemViewType(position) == viewTypeAd) {
                return "";
            } else {
                // Maps a list position to an article index by subtracting the ad rows placed
                // before it. Example: with adInterval 10, position 15 gives 15 - 1 = 14.
                return this.sourceAdapter.getItem(
                        (position != 0) ? position - (int) Math.ceil(position / adInterval) : position
                );
            }
        } catch (Exception e) {
            return "";
        }
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view is kept only if it is the nextPage view; anything else is replaced by a
        // fresh inflation.
        if (this.getItemViewType(position) == viewTypeNextPage) {

            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.listarticles_bottom, null);
            } else {
                if (convertView.getId() != R.id.nextPage) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.listarticles_bottom, null);
                }
            }
        } else if (this.getItemViewType(position) == viewTypeAd) {

            // Ad rows alternate between the two containers. Example: with adInterval 10, position
            // 10 gets topAdView, 20 gets bottomAdView and 30 gets topAdView.
            if(position%(adInterval*2) == 0) {
                convertView = this.bottomAdView;
            } else {
                convertView = this.topAdView;
            }

        } else {
            convertView = this.sourceAdapter.getView((position != 0) ? position - (int) Math.ceil(position / adInterval) : position, convertView, parent);
        }

        return convertView;
    }

    /**
     * The source adapter's article and header rows (0 and 1), the bottom row and the ad rows.
     */
    public int getViewTypeCount() {
        return viewTypeAd + 1;
    }

    public int getItemViewType(int position) {

        int ret;
        // The bottom-row check runs first, so a last position that is a multiple of adInterval
        // still gets viewTypeNextPage. Position 0 is never an ad row.
        if (position == getCount() - 1 && this.nextPageEnabled) {
            ret = viewTypeNextPage;
        } else if (position != 0 && position % adInterval == 0) {
            ret = viewTypeAd;
        } else {
            ret = this.sourceAdapter.getItemViewType(position);
        }

        return ret;
    }

    public Cursor getCursor() {
        return sourceAdapter.getCursor();
    }

    public int getCurrentPage() {
        return sourceAdapter.getCurrentPage();
    }
}
