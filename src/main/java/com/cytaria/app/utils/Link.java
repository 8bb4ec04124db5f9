/*
 * Value holder for a link found by a LinkExtractor, keeping its URL, its text and the extractor;
 * toString gives Link : <url> Link Text : <text>.
 */
package com.cytaria.app.utils;

   public class Link {
        final LinkExtractor extractor;
        public String url;
        public String text;
        Link(LinkExtractor extractor, String url, String text) {
            this.extractor = extractor;
            this.url = url;
            this.text = text;
        }
        public String toString(){
            StringBuffer sb = new StringBuffer("Link : ");
            sb.append(url);
            sb.append(" Link Text : ");
            sb.append(text);
            return sb.toString();
        }
    }
