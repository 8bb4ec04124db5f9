package com.cytaria.app.utils;

   /**
    * Keeps the extractor it came from. toString gives, for example, "Link : u Link Text : t".
    */
   public class Link {
        final LinkExtractor tree;
        public String url;
        public String text;
        Link(LinkExtractor tree, String url, String text) {
            this.tree = tree;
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
