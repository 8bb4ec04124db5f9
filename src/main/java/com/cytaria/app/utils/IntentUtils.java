/*
 * Builds intents for mailing support, rating the app or opening a store page, playing YouTube
 * videos, sharing articles and viewing URLs, filling them from string resources and build info.
 * Every method except openInStore only returns an intent for the caller to start; openInStore
 * starts one itself and then shows a toast.
 */
package com.cytaria.app.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.cytaria.app.R;

public class IntentUtils {

    public static Intent createContactIntent (final Context context) {
        // An empty message leaves the mail body as two newlines followed by the device info block.
        return createContactIntentWithMessage(context,"");
    }

    public static Intent createContactIntentWithMessage (final Context context, final String message) {
        String version = "";
        final PackageManager pm = context.getPackageManager();
        try {
            // If the package lookup fails, the version line is sent with an empty value.
            version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // App and device info appended to the mail
        final String infos = "------------" + "\n" + context.getString(R.string.sentFromContact) + "\n\n" +
                "Version : " + version + "\n" +
                "Device : " + Build.MODEL + " (" + Build.BRAND + " " + Build.DEVICE + " / " + Build.PRODUCT + ")" + "\n" +
                "Android : " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")";

        // Fill the mail intent
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.mailContact)});
        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.subjectMailContact));
        i.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + infos);

        // The chooser makes the user pick a mail app each time instead of a saved default.
        return Intent.createChooser(i, context.getString(R.string.sendWith));
    }

    public static Intent createRateAppIntent (final Context context) {
        // The market prefix from resources plus this app's package name points at its own store
        // listing.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.marketApp) + context.getPackageName()));
    }

    /**
     * Try to open given appId package in Google Play
     *
     * @param context The current context
     * @param appId   The Google Play app id
     */
    public static void openInStore(final Context context, final String appId) {
        try {
            // Try to open Google Play
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.marketApp) + appId));
            // NEW_TASK lets this start from a non-Activity context, which would otherwise throw.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e1) {
            // When no app handles the market URI, the same app id is opened on the web store page;
            // if that also fails, nothing is started.
            try {
                // Try to open Google Play web
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.url_store) + appId));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (final ActivityNotFoundException ignored) {
            }
        }
        // The toast shows whichever branch ran, even when neither could start; any exception from
        // showing it is swallowed.
        try {
            Toast.makeText(context, context.getString(R.string.openStoreLink), Toast.LENGTH_SHORT).show();
        } catch (final Exception ignored) {
        }
    }

    public static Intent createYoutubeIntent (final Context context, String embedId) {
        final PackageManager pm = context.getPackageManager();
        boolean youtubeInstalled = true;
        try {
            // The lookup throws NameNotFoundException when the package is absent, and that selects
            // the watch URL below.
            pm.getApplicationInfo("com.google.android.youtube", 0);
        } catch (PackageManager.NameNotFoundException e) {
            youtubeInstalled = false;
        }

        if (youtubeInstalled) {
            return new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(String.format("http://www.youtube.com/v/%s", embedId.replace("vnd.youtube:",""))));
        } else {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + embedId.replace("vnd.youtube:","")));
        }
    }

	public static Intent createShareArticleIntent (final Context context, final long articleId, final short siteId, final String articleTitle)
	{
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, articleTitle);
        // Produces, for example, Title : <base url>?p=42 (via <twitter account>); unknown site ids
        // get the humanoid base URL.
        share.putExtra(Intent.EXTRA_TEXT, articleTitle + " : " + SiteUtils.getBaseUrlOrHumanoid(context, siteId) + "?p=" + articleId + " (via " + SiteUtils.getTwitterAccount(context, siteId) + ")");
		return Intent.createChooser(share, context.getString(R.string.share_article_notif));
	}

    public static Intent createViewIntent (final String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
    
}
