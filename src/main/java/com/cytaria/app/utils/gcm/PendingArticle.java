/*
 * Holds one queued push entry: site type, article id and featured value (1 or 0), read by
 * GCMIntentService.
 */
package com.cytaria.app.utils.gcm;

public class PendingArticle {
    public short type;
    public int articleId;
    public short featured;

    public PendingArticle(short type, int articleId, short featured) {
        this.type = type;
        this.articleId = articleId;
        this.featured = featured;
    }

}
