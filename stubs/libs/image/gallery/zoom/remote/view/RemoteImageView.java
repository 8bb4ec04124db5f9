// Stand-in for the remote image view library: downloads the image at a URL off the UI thread,
// keeps it in the given bitmap cache, shows it scaled to fit and tells the listener.
package image.gallery.zoom.remote.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableImageView;

public class RemoteImageView extends CacheableImageView {
    private final BitmapLruCache cache;
    private OnImageDownloadedListener listener;

    public RemoteImageView(Context context, BitmapLruCache cache) {
        super(context);
        this.cache = cache;
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setOnImageDownloaded(OnImageDownloadedListener listener) {
        this.listener = listener;
    }

    /** Shows the image at url; with useCache, it is read from and kept in the cache. */
    public void setImageUrl(final String url, final boolean useCache) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Drawable image = useCache ? cache.get(url) : null;
                try {
                    if (image == null) {
                        InputStream in = new URL(url).openStream();
                        try {
                            image = useCache ? cache.put(url, in)
                                    : new BitmapDrawable(getResources(), BitmapFactory.decodeStream(in));
                        } finally {
                            in.close();
                        }
                    }
                } catch (Exception e) {
                    Log.w("RemoteImageView", "Cannot load " + url, e);
                    return;
                }
                if (image == null) {
                    return;
                }
                final Drawable shown = image;
                post(new Runnable() {
                    @Override
                    public void run() {
                        setImageDrawable(shown);
                        if (listener != null) {
                            listener.onImageDownloaded();
                        }
                    }
                });
            }
        }).start();
    }
}
