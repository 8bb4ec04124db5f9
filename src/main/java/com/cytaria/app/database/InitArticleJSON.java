/*
 * Binds one post of the JSON feed through Jackson and turns it into rows for the articles and
 * attachments tables. Setter methods transform values while parsing: setDate converts the date to
 * epoch milliseconds, setSite picks the type code and setExcerpt strips HTML. A JSON type key is
 * ignored, so type comes only from setSite or getContentValues(Context, short). updateIconType
 * must run before getContentValues for icon_type to be set, and getContentValues before
 * getAttachmentsContentValues for the resolved thumbnail to reach attachment rows. The nested
 * classes mirror the JSON objects for attachments, author, categories and custom fields.
 */
package com.cytaria.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.text.Html;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.cytaria.app.R;
import com.cytaria.app.utils.StringUtils;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/*
 * Class to get information from JSON and return a new
 * */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"type"})
public class InitArticleJSON {
    public static final short HAS_A_TABLE_OF_CONTENTS = 1;
    public static final short HAS_NOT_A_TABLE_OF_CONTENTS = 0;

    // Codes written to the type columns. TYPE_HUMANOID is 0, the default of a short field, so a
    // post whose site is missing or unrecognised stays TYPE_HUMANOID unless
    // getContentValues(Context, short) sets another code.
    public static final short TYPE_HUMANOID = 0;
    public static final short TYPE_FRANDROID = 1;
    public static final short TYPE_LESARDOISES = 2;
    public static final short TYPE_FRAWIN = 3;
    public static final short TYPE_FRATIZEN = 4;
    public static final short TYPE_ALAUNE = 5;
    public static final short TYPE_SEARCH = 6;
    public static final short TYPE_IADDICT = 7;

    // Values for the favori column; getContentValues always writes IS_NOT_FAV.
    public static final short IS_FAV = 1;
    public static final short IS_NOT_FAV = 0;

    // Remote post id, stored as rid in articles and in the rid column of attachments.
    @JsonProperty("id")
    public int id;

    @JsonProperty("comment_count")
    private int comment_count;

    @JsonProperty("title")
    public String title;

    @JsonProperty("url")
    public String url;

    @JsonProperty("content")
    public String content;

    @JsonProperty("author")
    public Author author;

    // Each custom field arrives as a list and only its first element is read. The whole object is
    // null when the JSON lacks custom_fields.
    @JsonProperty("custom_fields")
    public CustomFields customFields;

    @JsonProperty("categories")
    public List<Categories> categories;

    // Null when the JSON has no attachments key; empty when the key holds an empty array.
    @JsonProperty("attachments")
    private List<Attachment> attachments;

    // Holds the raw value from the feed until getContentValues replaces it with the resolved
    // thumbnail URL.
    @JsonProperty("thumbnail")
    private String thumbnail;

    @JsonProperty("date")
    public void setDate(String val) {
        // No time zone is set, so the device's default applies. parse reads only the prefix it
        // needs, so trailing seconds are ignored.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.FRENCH);
        try {
            date = parser.parse(val).getTime();
        } catch (ParseException e) {
            // An unparseable date falls back to the current time rather than failing the whole
            // post.
            date = Calendar.getInstance().getTimeInMillis();
        }
    }

    @JsonProperty("site")
    public void setSite(String val) {
        // A name that matches none of these leaves type unchanged, and val must not be null.
        if (val.equals("frandroid")) {
             type = TYPE_FRANDROID;
        } else if (val.equals("lesardoises")) {
            type = TYPE_LESARDOISES;
        } else if (val.equals("frawin")) {
            type = TYPE_FRAWIN;
        } else if (val.equals("fratizen")) {
            type = TYPE_FRATIZEN;
        } else if (val.equals("iaddict")) {
            type = TYPE_IADDICT;
        }
    }

    @JsonProperty("excerpt")
    public void setExcerpt(String val) {
        // Drops the read-more link and everything after it on that line, with an optional &nbsp;
        // before it. It then strips HTML and appends an ellipsis. For example, "Text&nbsp;<a
        // class=\"read-more\" href=...>" becomes "Text…".
        excerpt = Html.fromHtml(val.replaceAll("(&nbsp;)?<a class=\\\"read-more\\\".*", "")).toString() + "…";
    }

    private String excerpt;

    // Epoch milliseconds; stays 0 when the JSON has no date.
    private long date;

    // Written by setSite while parsing and overridden by getContentValues(Context, short).
    public short type;

    // Stays 0 until updateIconType runs.
    public short iconType;

    public ContentValues getContentValues(Context context, short type) {
        // Replaces whatever setSite chose. The new type also reaches the rows from any later
        // getAttachmentsContentValues call.
        this.type = type;

        return getContentValues(context);
    }

    // Returns an empty array when the feed had no attachments, which bulkInsert takes as it is.
    // Every row gets the article's thumbnail URL, so call this after getContentValues if the
    // resolved thumbnail is wanted.
    public ContentValues[] getAttachmentsContentValues() {
        ContentValues[] listValues = new ContentValues[0];

        if (attachments != null) {
            listValues = new ContentValues[attachments.size()];

            int i = 0;
            for (Attachment attachment : attachments) {
                listValues[i] = new ContentValues();
                listValues[i].put(DBHelper.ATTACHMENTS_ARTICLE_ID, id);
                // The attachment id is a string; SQLite's INTEGER affinity stores numeric text as
                // an integer.
                listValues[i].put(DBHelper.ATTACHMENTS_RID, attachment.id);
                listValues[i].put(DBHelper.ATTACHMENTS_TYPE, type);
                listValues[i].put(DBHelper.ATTACHMENTS_URL, thumbnail);
                i++;
            }
        }
        return listValues;
    }

    // Checks author.name for exact names first, then url for substrings, and only then falls back
    // to type. For example, author "someone" with a url containing "frawin" gives TYPE_FRAWIN (3).
    // author, its name and url must all be set.
    public void updateIconType() {
        if (author.name.equals("frandroid")) {
            iconType = TYPE_FRANDROID;
        } else if (author.name.equals("frawin")) {
            iconType = TYPE_FRAWIN;
        } else if (author.name.equals("lesardoises")) {
            iconType = TYPE_LESARDOISES;
        } else if (author.name.equals("iaddict")) {
            iconType = TYPE_IADDICT;
        } else if (url.contains("frandroid")) {
            iconType = TYPE_FRANDROID;
        } else if (url.contains("lesardoises")) {
            iconType = TYPE_LESARDOISES;
        } else if (url.contains("frawin")) {
            iconType = TYPE_FRAWIN;
        } else if (url.contains("iaddict")) {
            iconType = TYPE_IADDICT;
        } else {
            iconType = type;
        }
    }

    // Requires author, title and at least one category. disqus and published_on_id are left out
    // when missing, and pages falls back to 0. favori and current_page are always reset; a
    // re-import through ListArticlesProvider keeps the stored pages and current_page.
    public ContentValues getContentValues(Context context) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.ARTICLE_COL_AUTHOR, author.name);
        // Only the first category is stored, with its HTML entities decoded.
        values.put(DBHelper.ARTICLE_COL_CATEGORY, Html.fromHtml(categories.get(0).title).toString());
        values.put(DBHelper.ARTICLE_COL_DATE, date);
        // Any failure here, such as a null customFields or an empty list, just leaves the column
        // out.
        try {
            values.put(DBHelper.ARTICLE_COL_DISQUS, customFields.disqus.get(0));
        } catch (Exception e) {

        }
        try {
            // The page count is stored as the string from the feed.
            values.put(DBHelper.ARTICLE_COL_PAGES, customFields.numPages.get(0));
        } catch (Exception e) {
            values.put(DBHelper.ARTICLE_COL_PAGES, 0);
        }
        try {
            values.put(DBHelper.ARTICLE_COL_PUBLISHED_ON_ID, customFields.publishedOnId.get(0));
        } catch (Exception e) {

        }
        values.put(DBHelper.ARTICLE_COL_CURRENT_PAGE, 0);
        values.put(DBHelper.ARTICLE_COL_EXCERPT, excerpt);
        values.put(DBHelper.ARTICLE_COL_FAV, IS_NOT_FAV);
        values.put(DBHelper.ARTICLE_COL_URL, url);
        values.put(DBHelper.ARTICLE_COL_TITLE, Html.fromHtml(title).toString());
        values.put(DBHelper.ARTICLE_COL_NB_COMMENTS, comment_count);
        values.put(DBHelper.ARTICLE_COL_TYPE, type);
        values.put(DBHelper.ARTICLE_COL_RID, id);
        values.put(DBHelper.ARTICLE_COL_TYPE_ICON, iconType);

        // The cases run in order. With no feed thumbnail but some attachments, the first
        // attachment's full image is used. Three author names give a fixed URL from resources,
        // even over a feed thumbnail. Otherwise the feed thumbnail is matched against the
        // attachments, or cleaned up.
        if (thumbnail == null && attachments != null && attachments.size() > 0) {
            thumbnail = attachments.get(0).images.full.url; // Get the first full attachment image
        } else if (author.name.equals("frandroid")) {
            thumbnail = context.getString(R.string.url_thumbnail_frandroid);
        } else if (author.name.equals("frawin")) {
            thumbnail = context.getString(R.string.url_thumbnail_frawin);
        } else if (author.name.equals("iaddict")) {
            thumbnail = context.getString(R.string.url_thumbnail_iaddict);
        } else {
            boolean found = false;
            if (attachments != null && attachments.size() != 0) {
                // thumbnail is not null here when attachments exist, since a null thumbnail with
                // attachments took the first branch.
                String[] split = thumbnail.split("/");
                String fileName = split[split.length - 1];
                String fileWithoutExt = fileName.split("\\.")[0]; // Fichier sans son extension
                // Remplacement de -300x100.jpg par .jpg
                fileWithoutExt = fileWithoutExt.replaceAll("-\\d*x\\d*", "");
                // The loop does not stop at a match, so the last attachment with the same base
                // name wins.
                for (int i = 0; i != attachments.size(); i++) {
                    try {
                        split = attachments.get(i).images.full.url.split("/");
                        String attFileName = split[split.length - 1];
                        String attFileWithoutExt = attFileName.split("\\.")[0];
                        // Attention, il peut y avoir un -300x400 avant l'extension
                        attFileWithoutExt = attFileWithoutExt.replaceAll("-\\d*x\\d*", "");
                        if (fileWithoutExt.equals(attFileWithoutExt)) {
                            thumbnail = attachments.get(i).images.full.url;
                            found = true;
                        }
                    } catch (Exception e) {}
                }
            }
            // Also reached with a null thumbnail and no attachments: split then throws, the catch
            // swallows it, and the column gets null.
            if (!found) {
                try {
                    String[] split = thumbnail.split("/");
                    String filename = split[split.length - 1];
                    // URLEncoder encodes the file name in UTF-8, so a space becomes "+". The
                    // size-suffix pattern is then passed to StringUtils.replaceLast.
                    thumbnail = StringUtils.replaceLast(thumbnail, filename, URLEncoder.encode(filename, "UTF-8"));
                    thumbnail = StringUtils.replaceLast(thumbnail, "-[0-9]*x[0-9]*", "");
                } catch (Exception e) {
                }
            }
        }

        // Can be null when neither the feed nor the attachments supply an image.
        values.put(DBHelper.ARTICLE_COL_THUMBNAIL, thumbnail);
        return values;
    }

    // Mirrors the attachments[].images.full.url path of the JSON; only id and that url are read.
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attachment {
        @JsonProperty("id")
        public String id;

        @JsonProperty("images")
        public Images images;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Images {
            @JsonProperty("full")
            public Full full;

            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class Full {
                @JsonProperty("url")
                public String url;
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Author {
        @JsonProperty("name")
        public String name;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Categories {
        @JsonProperty("title")
        public String title;

        private int rid;

        /**
         * The JSON id is stored in rid through this setter.
         */
        @JsonProperty("id")
        public void setId(int id) {
            this.rid = id;
        }
    }

    // Holds lists of strings; numPages, disqus and publishedOnId are package-private and are read
    // by getContentValues.
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CustomFields {
        @JsonProperty("num_pages")
        List<String> numPages;

        @JsonProperty("dsq_thread_id")
        List<String> disqus;

        @JsonProperty("published_on_id")
        List<String> publishedOnId;

        /**
         * ContentArticleJSON.getTableOfContents parses the first element of this list.
         */
        @JsonProperty("_index")
        public List<String> index;

    }
}
