/*
 * Builds the list of image URLs for GalleryActivity from an article's attachment rows and starts
 * it at the wanted image. It pulls the img src values out of the first row's content, drops tags
 * containing android_asset/youtube or adserver and a fixed set of icon URLs, swaps in attachment
 * URLs whose bare file name matches, then finds the start index from the parent's imageUrl. The
 * URL list and its list of bare names must stay index-aligned through all of these steps.
 */
package com.cytaria.app.fragments;

import android.content.Intent;
import android.database.Cursor;

import com.cytaria.app.R;
import com.cytaria.app.activities.GalleryActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GalleryLaunchTask implements Runnable {
    final AttachmentsLoaderCallbacks parent;
    final Cursor cursor;

    GalleryLaunchTask(AttachmentsLoaderCallbacks parent, Cursor cursor) {
        this.parent = parent;
        this.cursor = cursor;
    }

    @Override
    public void run() {
        if (parent.fragment.isAdded()) {
            Intent gal = new Intent(parent.fragment.getSherlockActivity(), GalleryActivity.class);

            ArrayList<String> entries = new ArrayList<String>();
            ArrayList<String> attachmentEntries = new ArrayList<String>();
            // Group 1 captures the src value in single or double quotes; <img class="x"
            // src="/a/b-300x200.jpg"> yields /a/b-300x200.jpg.
            Pattern pattern = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
            cursor.moveToFirst();
            Matcher matcher = pattern.matcher(cursor.getString(cursor.getColumnIndex("content")));
            while (matcher.find()) {
                try {
                    if (!matcher.group(0).contains("android_asset/youtube") && !matcher.group(0).contains("adserver")) {
                        entries.add(matcher.group(1));
                        // The bare name is the last path segment up to its first dot with any -WxH
                        // suffix removed: photo-300x200.jpg gives photo-300x200, then photo.
                        String imgName = entries.get(entries.size() - 1).split("/")[entries.get(entries.size() - 1).split("/").length - 1].split("\\.")[0].replaceAll("-\\d*x\\d*", "");
                        attachmentEntries.add(imgName);
                    }
                } catch (Exception ignore) {
                }
            }

            //Code to remove all unnecessary icons in galleries
            for (int i = 0; i != entries.size(); i++) {
                if (entries.get(i).contains("exampleportal-star-rating/images/blankstar.png") ||
                        entries.get(i).contains("exampleportal-star-rating/images/halfstar.png") ||
                        entries.get(i).contains("exampleportal-star-rating/images/star.png") ||
                        entries.get(i).contains("http://chart.apis.google.com/chart") ||
                        entries.get(i).contains("https://lh6.ggpht.com")) {
                    // Both lists drop the same index, and i steps back so the element that moved
                    // into position i is checked too.
                    entries.remove(i);
                    attachmentEntries.remove(i);
                    i--;
                }
            }
            //Replace inline image URLs with the matching attachment URLs
            for (int i = 0; i != cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String[] split = cursor.getString(cursor.getColumnIndex("imgUrl")).split("/");
                // Rows whose parent path segment contains attachment are skipped; any other row
                // replaces the first inline URL with the same bare name.
                if (!split[split.length - 2].contains("attachment")) {
                    String imgName = split[split.length - 1].split("\\.")[0].replaceAll("-\\d*x\\d*", "");
                    for (int j = 0; j != attachmentEntries.size(); j++) {
                        try {
                            if (imgName.equals(attachmentEntries.get(j))) {
                                entries.set(j, cursor.getString(cursor.getColumnIndex("imgUrl")));
                                break;
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
            }

            String[] split = parent.imageUrl.split("/");
            // imageUrl is reduced the same way, except the extension is cut by dropping four
            // characters: photo-300x200.jpg becomes photo.jpg, then photo.
            parent.imageUrl = split[split.length - 1].replaceAll("-\\d*x\\d*", "");
            try {
                parent.imageUrl = parent.imageUrl.substring(0, parent.imageUrl.length() - 4); //Remove extension
            } catch (Exception ignore) {
            }
            // currentImage stops at the first entry containing that name, or reaches
            // entries.size() when none does, which the extra then turns into 0.
            int currentImage = 0;
            for (int i = 0; i != entries.size(); i++, currentImage++)
                if (entries.get(i).contains(parent.imageUrl)) break;

            gal.putExtra("current", currentImage == entries.size() ? 0 : currentImage);
            gal.putExtra("type", parent.fragment.globalType);
            gal.putStringArrayListExtra("urls", entries);
            cursor.close();
            parent.fragment.startActivity(gal);
            parent.fragment.getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
        }
    }
}
