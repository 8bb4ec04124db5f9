package com.cytaria.app.database;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.cytaria.app.utils.VideoEmbedConverter;
import com.cytaria.app.utils.parser.ObjectParser;

import java.util.HashMap;
import java.util.Map;

/*
 * Class to get informations from JSON and return content of a new
 * */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentArticleJSON {
    @JsonProperty("post")
    public InitArticleJSON post;

    /**
     * Builds the contents row. post must be non-null here, although getType allows a null post.
     * YouTube embeds in the body are rewritten before storage.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(DBHelper.CONTENT_RID, post.id);
        values.put(DBHelper.CONTENT_TEXT, VideoEmbedConverter.convertYoutubeEmbeds(post.content));
        values.put(DBHelper.CONTENT_TYPE, getType());
        return values;
    }

    /**
     * Makes one row per entry of the first _index custom field, which is parsed into a HashMap of
     * maps. Positions run from 0 to size-1 in HashMap iteration order, not source order. An empty
     * map gives an empty array. Apostrophes in titles are stored as &rsquo;.
     */
    public ContentValues[] getTableOfContents() {
        Map<String, Map> anchors = (HashMap) new ObjectParser(post.customFields.index.get(0)).parseValue();
        ContentValues[] result = new ContentValues[anchors.size()];

        int i = 0;
        for (Map.Entry<String, Map> entry : anchors.entrySet()) {
            Map<String, String> detail = entry.getValue();
            result[i] = new ContentValues();
            result[i].put(DBHelper.TABLE_CONTENTS_ARTICLE_ID, post.id);
            result[i].put(DBHelper.TABLE_CONTENTS_ARTICLE_TYPE, post.type);
            result[i].put(DBHelper.TABLE_CONTENTS_NAME, detail.get("title").replaceAll("'", "&rsquo;"));
            result[i].put(DBHelper.TABLE_CONTENTS_LINK, detail.get("id"));
            result[i].put(DBHelper.TABLE_CONTENTS_POSITION, i);
            i++;
        }

        return result;
    }

    /**
     * Classifies the post by substrings of its URL, and the first match wins. Any other non-null
     * URL counts as TYPE_FRATIZEN. Only a missing post or URL gives TYPE_HUMANOID.
     */
    private short getType() {
        if (post != null && post.url != null) {
            // Check type
            short type;
            if (post.url.contains("site-one.example")) {
                type = InitArticleJSON.TYPE_FRANDROID;
            } else if (post.url.contains("lesardoises.com")) {
                type = InitArticleJSON.TYPE_LESARDOISES;
            } else if (post.url.contains("site-three.example")) {
                type = InitArticleJSON.TYPE_IADDICT;
            } else if (post.url.contains("site-two.example")) {
                type = InitArticleJSON.TYPE_FRAWIN;
            } else {
                type = InitArticleJSON.TYPE_FRATIZEN;
            }
            return type;
        }

        return InitArticleJSON.TYPE_HUMANOID;
    }
}
