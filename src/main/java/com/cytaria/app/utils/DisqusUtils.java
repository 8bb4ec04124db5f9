package com.cytaria.app.utils;

import android.content.Context;

import com.cytaria.app.R;

/**
 * Disqus helpers
 */
public class DisqusUtils {

    public static String getDisqusShortname (final Context context, final short siteId) {
        String result;
        // Any id without a case gets the default shortname.
        switch (siteId) {
            case 1: result = context.getString(R.string.frandroid_disqus);
                break;
            case 3: result = context.getString(R.string.frawin_disqus);
                break;
            case 7: result = context.getString(R.string.iaddict_disqus);
                break;
            case 4: result = context.getString(R.string.fratizen_disqus);
                break;
            default: result = context.getString(R.string.frandroid_disqus);
                break;
        }
        return result;
    }

    public static String getDisqusPublicShortname (final Context context, final short siteId) {
        String result;
        // Unlike getDisqusShortname there is no case for 4, so that id also gets the default
        // public shortname.
        switch (siteId) {
            case 1: result = context.getString(R.string.frandroid_disqus_public);
                break;
            case 3: result = context.getString(R.string.frawin_disqus_public);
                break;
            case 7: result = context.getString(R.string.iaddict_disqus_public);
                break;
            default: result = context.getString(R.string.frandroid_disqus_public);
                break;
        }
        return result;
    }

}
