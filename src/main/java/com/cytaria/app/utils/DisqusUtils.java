/*
 * Maps a site id to its Disqus shortname string resource, in an internal and a public variant;
 * both fall back to the frandroid values for ids without a case of their own.
 */
package com.cytaria.app.utils;

import android.content.Context;

import com.cytaria.app.R;
import com.cytaria.app.database.InitArticleJSON;

/**
 * Disqus helpers
 */
public class DisqusUtils {

    /**
     * TYPE_FRANDROID, TYPE_FRAWIN, TYPE_IADDICT and TYPE_FRATIZEN each resolve to their own
     * shortname; any other id gets the frandroid one.
     */
    public static String getDisqusShortname (final Context context, final short siteId) {
        String result;
        switch (siteId) {
            case InitArticleJSON.TYPE_FRANDROID: result = context.getString(R.string.frandroid_disqus);
                break;
            case InitArticleJSON.TYPE_FRAWIN: result = context.getString(R.string.frawin_disqus);
                break;
            case InitArticleJSON.TYPE_IADDICT: result = context.getString(R.string.iaddict_disqus);
                break;
            case InitArticleJSON.TYPE_FRATIZEN: result = context.getString(R.string.fratizen_disqus);
                break;
            default: result = context.getString(R.string.frandroid_disqus);
                break;
        }
        return result;
    }

    /**
     * Only three ids have their own public shortname here; TYPE_FRATIZEN, like any unknown id,
     * reaches the default and gets frandroid_disqus_public.
     */
    public static String getDisqusPublicShortname (final Context context, final short siteId) {
        String result;
        switch (siteId) {
            case InitArticleJSON.TYPE_FRANDROID: result = context.getString(R.string.frandroid_disqus_public);
                break;
            case InitArticleJSON.TYPE_FRAWIN: result = context.getString(R.string.frawin_disqus_public);
                break;
            case InitArticleJSON.TYPE_IADDICT: result = context.getString(R.string.iaddict_disqus_public);
                break;
            default: result = context.getString(R.string.frandroid_disqus_public);
                break;
        }
        return result;
    }

}
