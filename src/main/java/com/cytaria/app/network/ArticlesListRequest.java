/*
 * RoboSpice request for one page of an article list. getBaseUrl chooses the base and list resource
 * from siteId, fetchArticles adds the field filters, a page size of 15 and the page number, and
 * the RestTemplate maps the JSON to ListInitArticlesJSON.
 */
package com.cytaria.app.network;

import android.content.Context;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.cytaria.app.R;
import com.cytaria.app.database.fakeclasses.ListInitArticlesJSON;
import com.cytaria.app.database.InitArticleJSON;

public class ArticlesListRequest extends SpringAndroidSpiceRequest<ListInitArticlesJSON> {

    private Context context;
    private short siteId;
    private int page;

    public ArticlesListRequest(Context context, short siteId, int page) {
        super(ListInitArticlesJSON.class);
        this.context = context;
        this.siteId = siteId;
        this.page = page;
    }

    @Override
    public ListInitArticlesJSON loadDataFromNetwork() {
        return fetchArticles();
    }

    /**
     * The global-list type uses url_get_all_articles_global on url_base. Each of four site types
     * pairs its own base with url_get_all_articles, and unknown types use url_base with that same
     * resource.
     */
    private String getBaseUrl() {
        String url;
        switch (siteId) {
        case InitArticleJSON.TYPE_HUMANOID: // Global list
            url = context.getString(R.string.url_base) + context.getString(R.string.url_get_all_articles_global);
            break;
        case InitArticleJSON.TYPE_FRANDROID:
            url = context.getString(R.string.url_base_frandroid) + context.getString(R.string.url_get_all_articles);
            break;
        case InitArticleJSON.TYPE_FRAWIN:
            url = context.getString(R.string.url_base_frawin) + context.getString(R.string.url_get_all_articles);
            break;
        case InitArticleJSON.TYPE_FRATIZEN:
            url = context.getString(R.string.url_base_fratizen) + context.getString(R.string.url_get_all_articles);
            break;
        case InitArticleJSON.TYPE_IADDICT:
            url = context.getString(R.string.url_base_iaddict) + context.getString(R.string.url_get_all_articles);
            break;
        default:
            url = context.getString(R.string.url_base) + context.getString(R.string.url_get_all_articles);
            break;
        }
        return url;
    }

    /**
     * Fetches articles list from a URL in JSON format
     */
    public ListInitArticlesJSON fetchArticles() {
        // The filter text is appended with no separator, so the chosen resource must end where a
        // parameter can start. Content is excluded, so list entries carry no article body; for
        // page 2 the URL ends with "&count=15&page=2".
        String url = getBaseUrl() + "custom_fields=dsq_thread_id,published_on_id,num_pages&exclude=slug,type,title_plain,content,modified,tags,comments,comment_status,status&count=15&page="
                + page;
        return getRestTemplate().getForObject(url, ListInitArticlesJSON.class);
    }

}
