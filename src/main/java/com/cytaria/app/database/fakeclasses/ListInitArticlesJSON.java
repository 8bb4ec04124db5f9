package com.cytaria.app.database.fakeclasses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.cytaria.app.database.InitArticleJSON;

import java.util.List;

/**
 * Ne garde que les "posts" du JSON ; les autres propriétés sont ignorées.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListInitArticlesJSON {

    /**
     * Stays null when the JSON has no "posts" property; Jackson fills it only through setPosts.
     */
    private List<InitArticleJSON> posts;

    public List<InitArticleJSON> getPosts() {
        return posts;
    }

    public void setPosts(List<InitArticleJSON> posts) {
        this.posts = posts;
    }
}
