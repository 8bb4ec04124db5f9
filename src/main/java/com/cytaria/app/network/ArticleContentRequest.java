/*
 * RoboSpice request that GETs one article's content as JSON through the Spring RestTemplate and
 * maps it to ContentArticleJSON.
 */
package com.cytaria.app.network;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.cytaria.app.database.ContentArticleJSON;

public class ArticleContentRequest extends SpringAndroidSpiceRequest<ContentArticleJSON> {

    private String url;
    private int articleId;

    public ArticleContentRequest(String url, int articleId) {
        super(ContentArticleJSON.class);
        this.url = url;
        this.articleId = articleId;
    }

    @Override
    public ContentArticleJSON loadDataFromNetwork() {
        return fetchArticle();
    }

    /**
     * Fetches article content from a URL in JSON format
     */
    public ContentArticleJSON fetchArticle() {
        // For articleId 42 this appends "/42?json=1&include=content" to the stored url.
        return getRestTemplate().getForObject(url + "/" + articleId + "?json=1&include=content", ContentArticleJSON.class);
    }

}
