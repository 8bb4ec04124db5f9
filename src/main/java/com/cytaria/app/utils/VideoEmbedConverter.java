package com.cytaria.app.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for converting some video embeds in anchors (for webview)
 */
public class VideoEmbedConverter {

    /**
     * Finds embedded videos
     *
     * @param html HTML to parse
     * @return the new HTML (converted)
     */
    public static String convertYoutubeEmbeds(final String html) {
        String cleanHtml = html;
        // A null html makes removeAdScripts throw, and null is returned unchanged.
        try {
            cleanHtml = removeAdScripts(html);
        } catch (NullPointerException ignored) {
            return html;
        }
        // Objects are converted before iframes. If either step throws, for example because an
        // attribute is not found, the result of the last finished step is kept.
        try {
            cleanHtml = replaceYoutubeObjects(cleanHtml, false);
            cleanHtml = replaceYoutubeIframes(cleanHtml, false);
        } catch (NullPointerException ignored) {
        }
        return cleanHtml;
    }

    /**
     * Remove ads.
     * @param html The HTML to clean
     * @return The HTML cleanned
     */
    private static String removeAdScripts (final String html) {
        String docContent = html;
        final Pattern regex = Pattern.compile("<script type=(\"|')text/javascript.*?http://fr-advideum.*?vpdomain.*?</script>", Pattern.DOTALL);
        Matcher matcher;

        // Matching restarts on the updated content after each replacement, past the replaced
        // script. Each ad script is swapped for its iframe-converted form.
        int from = 0;
        while ((matcher = regex.matcher(docContent)).find(from)) {
            final String script = matcher.group(0);
            final String converted = replaceYoutubeIframes(script, false);
            docContent = docContent.replace(script, converted);
            from = matcher.start() + converted.length();
        }
        // Without DOTALL, only paragraphs that hold the marker text on a single line are removed.
        docContent = docContent.replaceAll("<p.*?Lien Youtube.*?</p>", "");

        return docContent;
    }

    /**
     * Converts Youtube iframes to anchors
     * <iframe frameborder="0" height="385" width="640" src="http://www.youtube.com/embed/ugHj1LIWJiY" allowfullscreen=""></iframe>
     * <iframe src="http://www.youtube.com/embed/wXGuEIRdCnY" frameborder="0"></iframe>
     *
     * @param html      The input HTML
     * @param forCards  Use another template for cards
     * @return The HTML with Youtube frames converted
     */
    private static String replaceYoutubeIframes(final String html, final boolean forCards) {
        String cleanHtml = html;
        // There is no DOTALL and .* is greedy, so one match runs from the first iframe to the last
        // youtube "/iframe></p>" on the same line. An optional opening paragraph ending in a
        // newline may come first.
        final Pattern regex = Pattern.compile("(<p dir=\"ltr\">\n" +
                "|<p style=\"text-align: (left|right|center);\">\n)?" +
                "<p style='text-align: (left|right|center)'><iframe.*youtube.*/iframe></p>");
        final Matcher matcher = regex.matcher(cleanHtml);

        while(matcher.find())
        {
            final String iframe = matcher.group(0);
            // The src value loses the embed URL prefix and a "?rel=0" or "?autoplay=1" suffix, so
            // id abc with "?rel=0" becomes vnd.youtube:abc. replace swaps every identical copy of
            // the snippet.
            if (forCards) {
                cleanHtml = cleanHtml.replace(iframe, "<a href=\"vnd.youtube:" +
                        extractAttributeValue(iframe, "src", "src").replace("http://www.youtube.com/embed/", "").replace("?rel=0", "").replace("?autoplay=1", "") +
                        "\"><p style='text-align: center' class=\"youtube\"></p></a>");
            } else {
                cleanHtml = cleanHtml.replace(iframe, "<a href=\"vnd.youtube:" +
                        extractAttributeValue(iframe, "src", "src").replace("http://www.youtube.com/embed/", "").replace("?rel=0", "").replace("?autoplay=1", "") +
                        "\"><p style='text-align: center' class=\"youtube\"></p></a>");
            }
        }

        return cleanHtml;
    }

    /**
     * Converts Youtube objects to anchors
     * <object data="http://www.youtube.com/v/Gf3LTxs8wtU"></object>
     *
     * @param html The input HTML
     * @return The HTML with Youtube frames converted
     */
    private static String replaceYoutubeObjects (final String html, final boolean forCards) {
        String cleanHtml = html;
        // The lazy match ends each object at its first closing tag, but without DOTALL the object
        // must sit on one line.
        final Pattern regex = Pattern.compile("<object.*?youtube.*?</object>");
        Matcher matcher;

        // Matching restarts after each replacement. groupCount is 0, so the inner loop handles
        // only the whole match.
        while((matcher = regex.matcher(cleanHtml)).find()) {
            for (int i=0;i<= matcher.groupCount();i++)
            {
                final String object = matcher.group(i);
                // The value attribute is tried first, then src. The URL prefix and everything from
                // "?" on are dropped, so "/v/abc?fs=1" gives vnd.youtube:abc.
                if (forCards) {
                    cleanHtml = cleanHtml.replace(object, "<a href=\"vnd.youtube:" +
                            extractAttributeValue(object, "value", "src").replace("http://www.youtube.com/v/", "").split("\\?")[0] +
                            "\"><img src=\"file:///android_asset/youtube.png\"/></a>");
                } else {
                    cleanHtml = cleanHtml.replace(object, "<a href=\"vnd.youtube:" +
                            extractAttributeValue(object, "value", "src").replace("http://www.youtube.com/v/", "").split("\\?")[0] +
                            "\"><img src=\"file:///android_asset/youtube.png\"/></a>");
                }
            }
        }

        return cleanHtml;
    }

    /**
     * Extract first attribute value matching keys
     *
     * @param source Source string containing attributes
     * @param key Key to match
     * @param backupKey Backup key to match
     * @return The key value or null if not found
     */
    private static String extractAttributeValue (final String source, final String key, final String backupKey) {
        String result = null;
        // key is used as regex text, and only the first key="..." occurrence is examined.
        final Pattern p = Pattern.compile(key + "=\"[^\"]+\"");
        final Matcher m = p.matcher(source);
        try {
            // When nothing matches, null is returned without trying backupKey.
            if (m.find()) {
                for (int i=0;i<10;i++) {
                    // If the first match holds "true" or "false", reading group 1 throws and the
                    // backup key is tried instead.
                    if (!m.group(i).contains("true") && !m.group(i).contains("false")) {
                        result = m.group(i);
                        break;
                    }
                }
                return result.replace("\"", "").replace(key + "=", "");
            }
        } catch (Exception e) {
            // Try Backup key if necessary
            if (!key.equals(backupKey)) {
                result = extractAttributeValue(source, backupKey, backupKey);
            }
        }
        return result;
    }
    
}
