/*
 * Resolves a site id to per-site string resources (base URL, display name, Twitter account) with a
 * fallback for unknown ids, and tests by substring whether a URL belongs to one of four sites.
 * Each resolver switches on the same four InitArticleJSON ids; they differ in their default
 * branch.
 */
package com.cytaria.app.utils;

import android.content.Context;

import com.cytaria.app.R;
import com.cytaria.app.database.InitArticleJSON;

public class SiteUtils {

    /**
     * Unknown ids get the generic url_base.
     */
    public static String getBaseUrl (final Context context, final short siteId) {
        String result;
        switch (siteId) {
            case InitArticleJSON.TYPE_FRANDROID: result = context.getString(R.string.url_base_frandroid);
                break;
            case InitArticleJSON.TYPE_FRAWIN: result = context.getString(R.string.url_base_frawin);
                break;
            case InitArticleJSON.TYPE_IADDICT: result = context.getString(R.string.url_base_iaddict);
                break;
            case InitArticleJSON.TYPE_FRATIZEN: result = context.getString(R.string.url_base_fratizen);
                break;
            default: result = context.getString(R.string.url_base);
        }
        return result;
    }

    /**
     * Same mapping as getBaseUrl except that unknown ids get url_base_humanoid; share links use
     * this one.
     */
    public static String getBaseUrlOrHumanoid (final Context context, final short siteId) {
        String result;
        switch (siteId) {
            case InitArticleJSON.TYPE_FRANDROID: result = context.getString(R.string.url_base_frandroid);
                break;
            case InitArticleJSON.TYPE_FRAWIN: result = context.getString(R.string.url_base_frawin);
                break;
            case InitArticleJSON.TYPE_IADDICT: result = context.getString(R.string.url_base_iaddict);
                break;
            case InitArticleJSON.TYPE_FRATIZEN: result = context.getString(R.string.url_base_fratizen);
                break;
            default: result = context.getString(R.string.url_base_humanoid);
        }
        return result;
    }

    public static String getSiteName (final Context context, final short siteId) {
        String result;
        // Any unknown id gets the same name as id 7.
        switch (siteId) {
            case InitArticleJSON.TYPE_FRANDROID: result = context.getString(R.string.frandroid);
                break;
            case InitArticleJSON.TYPE_FRAWIN: result = context.getString(R.string.frawin);
                break;
            case InitArticleJSON.TYPE_IADDICT: result = context.getString(R.string.iaddict);
                break;
            case InitArticleJSON.TYPE_FRATIZEN: result = context.getString(R.string.fratizen);
                break;
            default: result = context.getString(R.string.iaddict);
        }
        return result;
    }

    /**
     * TYPE_IADDICT maps to the twitter_iaddict_fr account; unknown ids get the frandroid account.
     */
    public static String getTwitterAccount (final Context context, final short siteId) {
        String result;
        switch (siteId) {
            case InitArticleJSON.TYPE_FRANDROID: result = context.getString(R.string.twitter_frandroid);
                break;
            case InitArticleJSON.TYPE_FRAWIN: result = context.getString(R.string.twitter_frawin);
                break;
            case InitArticleJSON.TYPE_IADDICT: result = context.getString(R.string.twitter_iaddict_fr);
                break;
            case InitArticleJSON.TYPE_FRATIZEN: result = context.getString(R.string.twitter_fratizen);
                break;
            default: result = context.getString(R.string.twitter_frandroid);
        }
        return result;
    }

    public static boolean isFrenchTechSiteUrl (final String url) {
        return  url.contains("http://www.site-a.example/")   || url.contains("http://site-a.example/")    ||
                url.contains("http://www.site-b.example/")   || url.contains("http://site-b.example/")    ||
                url.contains("http://www.site-c.example/")   || url.contains("http://site-c.example/")    ||
                url.contains("http://www.site-d.example/")   || url.contains("http://site-d.example/");
    }

}
