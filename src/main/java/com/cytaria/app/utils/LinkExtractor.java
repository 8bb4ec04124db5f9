package com.cytaria.app.utils;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the anchors of an html text.
 */
public class LinkExtractor {

    private static final Pattern ANCHOR = Pattern.compile("<a\\s[^>]*?href\\s*=\\s*(\"[^\"]*\"|'[^']*')[^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Each link keeps its href value with the quotes around it, and the anchor text.
     */
    public Vector<Link> extractLinks(final String html) {
        final Vector<Link> links = new Vector<Link>();
        final Matcher matcher = ANCHOR.matcher(html);
        while (matcher.find()) {
            links.add(new Link(this, matcher.group(1), matcher.group(2)));
        }
        return links;
    }
}
