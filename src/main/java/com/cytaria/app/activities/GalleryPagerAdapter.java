/*
 * Pager adapter for GalleryActivity that shows one remote image for each entry of the activity's
 * urls list. Each page is built on demand as a RelativeLayout holding a centered spinner and a
 * full-size RemoteImageView backed by the application's bitmap cache. The spinner is hidden when
 * the download callback fires. The layout serves both as the page view and as the key object the
 * pager tracks.
 */
package com.cytaria.app.activities;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cytaria.app.BaseApplication;

import image.gallery.zoom.remote.view.OnImageDownloadedListener;
import image.gallery.zoom.remote.view.RemoteImageView;

class GalleryPagerAdapter extends PagerAdapter {

	final GalleryActivity activity;
	
	GalleryPagerAdapter (GalleryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return createPage(container, position);
	}
	
	@Override
	public int getCount() {
		// Counts the activity's list on every call, since this adapter keeps no copy of its own.
		return activity.urls.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This works because instantiateItem returns the page layout itself as its key.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public View createPage(ViewGroup container, int position) {
		RelativeLayout layout = new RelativeLayout(activity);

		// Add loader
		final ProgressBar progress = new ProgressBar(activity);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progress.setLayoutParams(progressParams);
		layout.addView(progress);

		// Add image
		RemoteImageView imageView = new RemoteImageView(activity, BaseApplication.from(activity)
				.getBitmapCache());
		imageView.setOnImageDownloaded(new OnImageDownloadedListener() {
			@Override
			public void onImageDownloaded() {
				progress.setVisibility(View.GONE);
			}
		});
		imageView.setImageUrl(activity.urls.get(position), true);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(imageParams);
		layout.addView(imageView);
		
		// The page must be added to the container before it is returned; destroyItem later removes
		// this same layout.
		container.addView(layout, 0);
		return layout;
	}
}
