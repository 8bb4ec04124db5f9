/*
 * Finds, downloads, caches and shows article thumbnails for a list adapter. The four overrides of
 * the base class q only cast their arguments and forward to getThumbnail, getThumbnailUrl,
 * fetchThumbnail and displayImage. Images are kept in a BitmapLruCache keyed by URL. A memory-only
 * lookup is offered separately from a fetch that checks the cache, otherwise downloads through
 * HttpUtils, and stores the result.
 */
package com.cytaria.app.adapters.loaders;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.RelativeLayout;

import com.a.a.d_2;
import com.cytaria.app.R;
import com.cytaria.app.adapters.holders.ArticleViewHolder;
import com.cytaria.app.utils.HttpUtils;

import org.b.a.q;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import uk.co.senab.bitmapcache.CacheableImageView;

public class ThumbnailLoader extends q {
    final BitmapLruCache cache;
    final Context context;

    private final String baseUrl = "http://c0.images.example/";

    public ThumbnailLoader(BitmapLruCache cache, Context context) {
        super();

        this.cache = cache;
        this.context = context;
    }

    public CacheableBitmapDrawable getThumbnail(String url) {
        return this.cache.getFromMemoryCache(url);
    }

    public String getThumbnailUrl(Adapter adapter, int position) {
    	String photoName = (String)adapter.getItem(position);

    	if (photoName == null) {
			return "";
		} else if (photoName.equals("frandroid")) {
    		return context.getString(R.string.url_thumbnail_frandroid);
		} else if (photoName.equals("frawin")) {
    		return context.getString(R.string.url_thumbnail_frawin);
		} else if (photoName.equals("iaddict")) {
    		return context.getString(R.string.url_thumbnail_iaddict);
		}

        return baseUrl + photoName.replaceAll("\\bhttps?://(www\\.)?", "") + "?resize=640,329";
    }

    public CacheableBitmapDrawable fetchThumbnail(String url) {
        CacheableBitmapDrawable thumbnail = this.cache.get(url);

        // On a cache miss the image is downloaded and stored, and the drawable that put returns is
        // the one given back.
        if (thumbnail == null) {
            thumbnail = this.cache.put(url, HttpUtils.openStream(url));
        }

        return thumbnail;
    }

    public void displayImage(View view, CacheableBitmapDrawable thumbnail, boolean shouldFade) {
        if (thumbnail == null || view == null) {
            return;
        }

		try {
			CacheableImageView thumbnailContainer;

			// Ad rows hold the image under R.id.ad and article rows in their ArticleViewHolder
			// tag; any other view is left untouched.
			if (view.getId() == R.id.adview) {
				thumbnailContainer = (CacheableImageView) ((RelativeLayout) view).findViewById(R.id.ad);
			} else if (view.getId() == R.id.articleItem) {
				thumbnailContainer = ((ArticleViewHolder) view.getTag()).thumbnail;
			} else {
				// Couldn't find anything, leaving
				return;
			}

            if (!shouldFade) {
                thumbnailContainer.setImageDrawable(thumbnail);
                return;
            }

            // With fading, an empty BitmapDrawable is the first layer, so the thumbnail fades in
            // over 200 ms.
            BitmapDrawable placeHolder = new BitmapDrawable(view.getResources());

            TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
                    placeHolder,
                    thumbnail
            });

            thumbnailContainer.setImageDrawable(drawable);
            drawable.startTransition(200);
		} catch (Exception e) {
			d_2.a(e);
		}
    }

	@Override
	public Object a(Object key) {
		return this.getThumbnail((String) key);
	}

	@Override
	public Object b(Adapter adapter, int position) {
		return this.getThumbnailUrl(adapter, position);
	}

	@Override
	public Object b(Object key) {
		return this.fetchThumbnail((String) key);
	}

	@Override
	public void a(View view, Object thumbnail, boolean shouldFade) {
		this.displayImage(view, (CacheableBitmapDrawable) thumbnail, shouldFade);
	}
}
