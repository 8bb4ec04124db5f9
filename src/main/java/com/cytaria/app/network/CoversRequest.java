/*
 * RoboSpice request that loads a site's cover list as ListAlaune through the Spring RestTemplate,
 * building the URL from a per-site base and the url_get_covers resource.
 */
package com.cytaria.app.network;

import android.content.Context;
import android.net.Uri;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.cytaria.app.R;
import com.cytaria.app.database.fakeclasses.ListAlaune;
import com.cytaria.app.database.InitArticleJSON;

public class CoversRequest extends SpringAndroidSpiceRequest<ListAlaune> {

    private Context context;
    private short siteId;

    public CoversRequest(Context context, short siteId) {
        super(ListAlaune.class);
        this.context = context;
        this.siteId = siteId;
    }

    @Override
    public ListAlaune loadDataFromNetwork() {
        return fetchCovers();
    }

    /**
     * Three site types have their own base; every other value, including types without a case
     * here, uses the same base as the first case.
     */
    private String getBaseUrl() {
        String url;
        switch (siteId) {
        case InitArticleJSON.TYPE_FRANDROID:
            url = context.getString(R.string.url_base_frandroid);
            break;
        case InitArticleJSON.TYPE_FRAWIN:
            url = context.getString(R.string.url_base_frawin);
            break;
        case InitArticleJSON.TYPE_IADDICT:
            url = context.getString(R.string.url_base_iaddict);
            break;
        default:
            url = context.getString(R.string.url_base_frandroid);
            break;
        }
        return url;
    }

    /**
     * Fetches covers from a URL in JSON format
     */
    public ListAlaune fetchCovers() {
        // Parsing and rebuilding through Uri adds no parameters, so the RestTemplate gets the base
        // plus the covers resource as Uri renders it.
        String url = Uri.parse(getBaseUrl() + context.getString(R.string.url_get_covers)).buildUpon().build().toString();
        return getRestTemplate().getForObject(url, ListAlaune.class);
    }

}
