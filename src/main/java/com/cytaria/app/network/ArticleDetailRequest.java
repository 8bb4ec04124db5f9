/*
 * RoboSpice request that loads one article as ContentArticleJSON. getBaseUrl picks the site's base
 * URL from siteId, fetchArticle adds the article resource, the field filters and the id, and the
 * Spring RestTemplate parses the reply. fullFields chooses between a full record and a
 * content-only one.
 */
package com.cytaria.app.network;

import android.content.Context;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.cytaria.app.R;
import com.cytaria.app.database.ContentArticleJSON;
import com.cytaria.app.database.InitArticleJSON;

public class ArticleDetailRequest extends SpringAndroidSpiceRequest<ContentArticleJSON> {

    private short siteId;
    private int articleId;
    private Context context;
    private boolean fullFields;

    public ArticleDetailRequest(Context context, short siteId, int articleId, boolean fullFields) {
        super(ContentArticleJSON.class);
        this.context = context;
        this.siteId = siteId;
        this.articleId = articleId;
        this.fullFields = fullFields;
    }

    @Override
    public ContentArticleJSON loadDataFromNetwork() {
        return fetchArticle();
    }

    /**
     * Four site types have their own base, and any other value falls back to the generic url_base.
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
        case InitArticleJSON.TYPE_FRATIZEN:
            url = context.getString(R.string.url_base_fratizen);
            break;
        case InitArticleJSON.TYPE_IADDICT:
            url = context.getString(R.string.url_base_iaddict);
            break;
        default:
            url = context.getString(R.string.url_base);
            break;
        }
        return url;
    }

    /**
     * Fetches article content
     */
    public ContentArticleJSON fetchArticle() {

        // Every parameter below is joined with '&', so the base plus url_get_article must already
        // open a query string.
        StringBuilder url = new StringBuilder(getBaseUrl() + context.getString(R.string.url_get_article));

        // fetch full fields, or only the content fields
        if (fullFields) {
            // Full mode requests four custom fields and excludes eight standard ones.
            url.append("&custom_fields=_index,dsq_thread_id,published_on_id,num_pages");
            url.append("&exclude=slug,type,title_plain,modified,tags,comments,comment_status,status");
        } else {
            // Content-only mode keeps just the _index custom field and also excludes title,
            // excerpt, categories, attachments, comment count, date and thumbnail, leaving mostly
            // the content.
            url.append("&custom_fields=_index");
            url.append("&exclude=slug,type,title_plain,modified,tags,comments,comment_status,status,title,excerpt,categories,attachments,comment_count,date,thumbnail");
        }

        // For id 42 the URL ends with "&id=42".
        url.append("&id=" + articleId);
        return getRestTemplate().getForObject(url.toString(), ContentArticleJSON.class);
    }

}
