/*
 * Maps one entry of the JSON feed, bound by Jackson with unknown keys ignored, into one row of the
 * alaune table.
 */
package com.cytaria.app.database;

import android.content.ContentValues;
import android.text.Html;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/*
 * Class to get informations from JSON :
 * last alaune
 * */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Alaune {
    @JsonProperty("post_id")
    public int post_id;

    @JsonProperty("title")
    private String title;

    @JsonProperty("url")
    private String url;

    @JsonProperty("img")
    private String image;

    public short type;

    /**
     * The argument is stored, not the type field. The title is HTML-decoded. The table's UNIQUE
     * rid makes SQLite reject a second insert with the same post_id.
     */
    public ContentValues getContentValues(short type) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.ALAUNE_COL_RID, post_id);
        values.put(DBHelper.ALAUNE_COL_IMG, image);
        values.put(DBHelper.ALAUNE_COL_TITLE, Html.fromHtml(title).toString());
        values.put(DBHelper.ALAUNE_COL_TYPE, type);
        values.put(DBHelper.ALAUNE_COL_URL, url);
        return values;
    }

}
