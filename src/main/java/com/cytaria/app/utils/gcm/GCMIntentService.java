/*
 * Turns push messages into notifications. Per-site payload keys are parsed into a queue of pending
 * articles, and the head of the queue is handled one call at a time. If the article's metadata or
 * content is missing, an asynchronous fetch is started, and ArticleFetchCallback stores the result
 * and re-enters handleNotification. Otherwise the method shows a single-article big-text
 * notification, or an inbox notification that also lists earlier notified articles. Promo, update
 * and "remove" pushes take separate paths. Static fields carry the head's id and type, its title
 * and author, the builder and intent that showNotification consumes, and the in-flight counter
 * shared with the callback.
 */
package com.cytaria.app.utils.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.cytaria.app.R;
import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.database.DBHelper;
import com.cytaria.app.network.ArticleDetailRequest;
import com.cytaria.app.network.spiceservices.JacksonSpringAndroidWithoutNotificationSpiceService;
import com.cytaria.app.utils.IntentUtils;
import com.cytaria.app.utils.PreferencesUtils;
import com.cytaria.app.utils.SiteUtils;
import com.cytaria.app.utils.receivers.NotificationDeleteReceiver;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.util.ArrayList;
import java.util.List;

public class GCMIntentService extends com.google.android.a.a_2 {

    /**
     * A single manager is shared with ArticleFetchCallback: it is started lazily in
     * handleNotification, and the callback asks it to stop.
     */
    static com.octo.android.robospice.SpiceManager spiceManager = new com.octo.android.robospice.SpiceManager(JacksonSpringAndroidWithoutNotificationSpiceService.class);
    /**
     * articleId and articleType hold the head of pendingArticles, copied at the start of each
     * handleNotification call and read by shouldNotify and the callback.
     */
    static private Integer articleId;
    static short articleType;
    static String articleTitle;
    static String articleAuthor;
    static private Intent contentIntent;
    static NotificationCompat.Builder notificationBuilder;
    /**
     * A FIFO queue: index 0 is the article being handled, and it is removed only after it is
     * shown, suppressed, or skipped as already notified.
     */
    static private ArrayList<PendingArticle> pendingArticles;

    /**
     * Incremented by each ArticleFetchCallback constructor, and reset to 0 by the callback and by
     * showNotification.
     */
    static int pendingRequests = 0;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    // Registers the id with the app server
    @Override
    protected void c(Context context, String registrationId) {
        DeviceRegistrar.register(context, registrationId);
    }

    @Override
    protected void b(Context context, String errorId) {
    }

    @Override
    protected void a(Context context, Intent intent) {
        // Passes the push extras straight through; this same method is re-entered later with an
        // empty Bundle.
        handleNotification(context, intent.getExtras());
    }

    public static void handleNotification(Context context, Bundle params) {
        try {
            // A non-null "remove" key switches to the data-wipe branch at the end of this method.
            String removeAll = params.getString("remove");

            if (removeAll == null) {
                String promoUrl = params.getString("url_promo");
                String update = params.getString("update");

                // Each site key maps to a fixed type (1, 2 and 7), and its ids are appended to the
                // end of the queue.
                queueArticles(params.getString("frandroid"), (short) 1);
                queueArticles(params.getString("lesardoises"), (short) 2);
                queueArticles(params.getString("iaddict"), (short) 7);

                // The head is copied into articleId/articleType only when the list already existed
                // here; a list first created here is empty.
                if (pendingArticles == null) {
                    pendingArticles = new ArrayList<PendingArticle>();
                } else if (pendingArticles.size() > 0) {
                    PendingArticle article = pendingArticles.get(0);
                    articleId = article.articleId;
                    articleType = article.type;
                }

                // A fresh builder is made on every call, so styles and actions from a previous
                // notification do not carry over.
                notificationBuilder = new NotificationCompat.Builder(context);

                // A promo push takes precedence over an update push, and both take precedence over
                // articles; any articles queued by this push stay in the queue.
                if (promoUrl != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    if (shouldNotify(preferences, context)) {
                        String title = params.getString("title");
                        notificationBuilder.setContentTitle(title).setContentText(context.getString(R.string.click_to_open)).setTicker(title);
                        contentIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.getString("url_promo")));
                        // Send notification
                        showNotification(context);
                    }
                } else if (update != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    if (shouldNotify(preferences, context)) {
                        String title = context.getString(R.string.update_title);
                        notificationBuilder.setContentTitle(title).setContentText(context.getString(R.string.update_message)).setTicker(title);
                        contentIntent = IntentUtils.createRateAppIntent(context);
                        // Send notification
                        showNotification(context);
                    }
                } else if (pendingArticles.size() != 0) {

                    // check that the article is not already in the database
                    DBHelper mDbHelper = DBHelper.getInstance(context);
                    Cursor cursor = mDbHelper.getArticleById(articleId, articleType, null);

                    // Missing metadata triggers a full fetch (flag true); the callback stores the
                    // article and calls this method again.
                    if (cursor.getCount() == 0) {
                        // Start the SpiceManager only if it is not already started
                        if (!spiceManager.isStarted()) {
                            spiceManager.start(context);
                        }

                        if (pendingRequests > 1) {
                            return;
                        }

                        // Asynchronously fetching the article, the callback stores it
                        // and processes the notification again
                        ArticleDetailRequest request = new ArticleDetailRequest(context, articleType, articleId, true);
                        // The request result may be served from cache for up to one minute.
                        spiceManager.execute(request, null, DurationInMillis.ONE_MINUTE, new ArticleFetchCallback(context, params));

                    } else {
                        cursor.moveToFirst();
                        // Titles are stored as HTML and converted to plain text for display.
                        articleTitle = Html.fromHtml(cursor.getString(cursor.getColumnIndex("title"))).toString();
                        articleAuthor = cursor.getString(cursor.getColumnIndex("author"));
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                        // Get the array of already notified articles
                        List<Integer> arrayNotifications = PreferencesUtils.loadIntList(PreferenceManager.getDefaultSharedPreferences(context), "notifications_array", context);

                        // An empty notified list selects the singular wording with the title in
                        // the ticker; otherwise the plural wording is used.
                        if (arrayNotifications.size() == 0) {
                            notificationBuilder.setContentTitle(context.getString(R.string.new_article));
                            notificationBuilder.setTicker(context.getString(R.string.new_article) + " : " + articleTitle);
                        } else {
                            notificationBuilder.setContentTitle(context.getString(R.string.new_articles));
                            notificationBuilder.setTicker(context.getString(R.string.new_articles));
                        }

                        // For types 0 and 5 the join does not match on type, so any content row
                        // with the same id counts; for type 1 and id 42 the query ends "AND c.type
                        // = a.type AND a.rid = 42 AND a.type = 1;".
                        final boolean wallContent = (articleType == 0 || articleType == 5);
                        String query =
                                "SELECT * FROM articles a, contents c " +
                                        "WHERE c.articleId = a.rid " +
                                        (wallContent ? "" : "AND c.type = a.type ") +
                                        "AND a.rid = " + articleId +
                                        (wallContent ? "" : " AND a.type = " + articleType) + ";";

                        // Check that the content is also present along with the metadata
                        Cursor contentCursor = mDbHelper.getDatabase().rawQuery(query, null);
                        // Metadata without content triggers a content-only fetch (flag false),
                        // which the callback completes.
                        if (contentCursor.getCount() == 0) {

                            if (pendingRequests > 1) {
                                return;
                            }

                            // Asynchronously fetching article content
                            ArticleDetailRequest request = new ArticleDetailRequest(context, articleType, articleId, false);
                            spiceManager.execute(request, null, DurationInMillis.ONE_MINUTE, new ArticleFetchCallback(context, params));
                        } else {
                            contentCursor.moveToFirst();
                            // Intent for the activity to open when user selects the notification
                            contentIntent = new Intent(context, DetailsArticlesActivity.class);
                            contentIntent.putExtra("position", 0);

                            // An article that was already notified is dropped without showing
                            // anything, and the next queued article is handled by calling this
                            // method again with an empty Bundle.
                            if (arrayNotifications.contains(articleId)) {
                                contentCursor.close();
                                cursor.close();
                                pendingArticles.remove(0);
                                if (pendingArticles.size() > 0) {
                                    handleNotification(context, new Bundle());
                                }
                                return;
                            }

                            // This list runs parallel to notifications_array: index i of each
                            // describes the same article.
                            List<Integer> arrayTypes = PreferencesUtils.loadIntList(PreferenceManager.getDefaultSharedPreferences(context), "notifications_array_types", context);

                            if (arrayNotifications.size() != 0) {

                                NotificationCompat.InboxStyle inboxStyle =
                                        new NotificationCompat.InboxStyle(notificationBuilder);

                                inboxStyle.setBigContentTitle(context.getString(R.string.new_articles));
                                notificationBuilder.setContentText(context.getString(R.string.click_to_opens_summary));
                                inboxStyle.setSummaryText(context.getString(R.string.click_to_opens));
                                inboxStyle.addLine("- " + articleTitle);

                                // The arrays have n+1 slots: slot 0 is the current article, and
                                // slots 1..n are the earlier ones in stored order; for stored ids
                                // [10, 11] this gives [current, 10, 11].
                                int[] listArticles = new int[arrayNotifications.size() + 1];
                                short[] listArticleTypes = new short[arrayNotifications.size() + 1];
                                boolean[] listArticleUseGlobalTypes = new boolean[arrayNotifications.size() + 1];

                                listArticles[0] = articleId;
                                listArticleTypes[0] = articleType;
                                listArticleUseGlobalTypes[0] = false;

                                int currentType = articleType;
                                for (int i = 0; i != arrayNotifications.size(); i++) {

                                    // Only articles still in the database contribute a title line,
                                    // but every stored id is still copied into the arrays.
                                    Cursor titleCursor = mDbHelper.getArticleById(arrayNotifications.get(i), arrayTypes.get(i), new String[]{"title"});
                                    if (titleCursor.getCount() > 0) {
                                        if (arrayNotifications.get(i).equals(articleId)) {
                                            break;
                                        }
                                        // Keep in mind that the current list contains
                                        // articles that are from multiple sites
                                        if (arrayTypes.get(i) != articleType) {
                                            currentType = 0;
                                        }
                                        titleCursor.moveToFirst();

                                        inboxStyle.addLine("- " + Html.fromHtml(titleCursor.getString(titleCursor.getColumnIndex("title"))).toString());
                                    }

                                    listArticles[i + 1] = arrayNotifications.get(i);
                                    listArticleTypes[i + 1] = arrayTypes.get(i).shortValue();
                                    listArticleUseGlobalTypes[i + 1] = false;

                                    titleCursor.close();
                                }
                                contentIntent.putExtra("currentType", currentType != 0 ? articleType : 0);
                                contentIntent.putExtra("listArticles", listArticles);
                                contentIntent.putExtra("listArticlesTypes", listArticleTypes);
                                contentIntent.putExtra("useGlobalType", listArticleUseGlobalTypes);

                            } else {
                                // Create a share intent and add it as an action
                                Intent shareIntent = IntentUtils.createShareArticleIntent(context, articleId, articleType, articleTitle);
                                // The share action is added only to the single-article form.
                                notificationBuilder.addAction(android.R.drawable.ic_menu_share, context.getString(R.string.share), PendingIntent.getActivity(context, 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
                                bigTextStyle.setBigContentTitle(context.getString(R.string.new_article) + " sur " + SiteUtils.getSiteName(context, articleType));

                                notificationBuilder.setContentText(articleTitle);

                                bigTextStyle.setSummaryText(context.getString(R.string.click_to_open));
                                // The first regex replaces everything from the body tag through
                                // the date span with "<body>", the second strips the remaining
                                // tags, and the result is prefixed with the title in bold, e.g.
                                // "<b>T</b><br/>text".
                                CharSequence article_content = Html.fromHtml("<b>" + articleTitle + "</b><br/>" + contentCursor.getString(contentCursor.getColumnIndex("content")).replaceAll("<body.*class=\"date\">.*</span></div>", "<body>").replaceAll("\\<.*?\\>", ""));

                                bigTextStyle.bigText(article_content);
                                notificationBuilder.setStyle(bigTextStyle);

                                contentIntent.putExtra("currentType", articleType);
                                contentIntent.putExtra("listArticles", new int[]{articleId});
                                contentIntent.putExtra("listArticlesTypes", new short[]{articleType});
                                contentIntent.putExtra("useGlobalType", new boolean[]{true});
                            }

                            contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Send notification
                            arrayNotifications.add(articleId);
                            arrayTypes.add((int) articleType);

                            if (shouldNotify(preferences, context)) {
                                PreferencesUtils.saveIntList(PreferenceManager.getDefaultSharedPreferences(context), arrayNotifications, "notifications_array", context);
                                PreferencesUtils.saveIntList(PreferenceManager.getDefaultSharedPreferences(context), arrayTypes, "notifications_array_types", context);
                                showNotification(context);
                            }

                            // Refresh the widget
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                Intent widgetIntent = new Intent();
                                widgetIntent.setAction("com.cytaria.app.widget.REFRESH");
                                widgetIntent.putExtra("from_app", true);
                                context.sendBroadcast(widgetIntent);
                            }

                            // Process next pending article if any
                            pendingArticles.remove(0);
                            if (pendingArticles.size() > 0) {
                                handleNotification(context, new Bundle());
                            }
                        }
                        // Closing cursor
                        contentCursor.close();
                    }
                    cursor.close();
                }
            } else {
                // "all" deletes the rows of six tables; any other value only closes the database.
                // Both cases end by killing the process, which discards all static state.
                DBHelper mDbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = mDbHelper.getDatabase();

                if (removeAll.equals("all")) {
                    db.delete("alaune", null, null);
                    db.delete("articles", null, null);
                    db.delete("attachments", null, null);
                    db.delete("articles_categories", null, null);
                    db.delete("comments", null, null);
                    db.delete("contents", null, null);
                }
                mDbHelper.closeDatabase();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.a.a.d_2.a(e);
        }
    }

    private static void showNotification(Context context) {

        // A fixed id of 0 makes each notification replace the previous one, which is why the inbox
        // form lists earlier articles itself.
        int notificationId = 0;
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0, so the new
        // extras are the ones delivered.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                context, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(contentPendingIntent)
                .setSmallIcon(R.drawable.ic_stat_notif)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT);

        Notification notification = notificationBuilder.build();

        // Add other notification parameters and show it
        Intent intent = new Intent(context, NotificationDeleteReceiver.class);
        intent.setAction("com.cytaria.app.utils.gcm.notifications.notification_delete");

        // Dismissing the notification broadcasts this action to NotificationDeleteReceiver.
        notification.deleteIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= 0x20000;
        notification.flags |= 0x10000000;

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(notificationId, notification);

        // Showing a notification also clears the in-flight counter.
        pendingRequests = 0;
    }

    /**
     * Returns true only if the master switch is on (default true), the head's featured value meets
     * the minimum, the site's preference for articleType is not false, and the author is not one
     * of three excluded names.
     */
    public static boolean shouldNotify(SharedPreferences preferences, Context context) {

        if (preferences.getBoolean(context.getString(R.string.preferences_notifications_activated_key), true)) {
            if (pendingArticles.size() > 0) {
                boolean onlyFeature = preferences.getBoolean(context.getString(R.string.pref_notifications_feature_key), true);
                // Feature preference true gives a minimum of 0, so every article passes; false
                // gives 1, so only entries marked featured pass.
                int minimal_value = onlyFeature ? 0 : 1;
                if (pendingArticles.get(0).featured < minimal_value) {
                    return false;
                }
            }
            try {
                // An exception while looking up the site key is ignored and does not block the
                // notification.
                boolean enabled = preferences.getBoolean(PreferencesUtils.getNotificationSitesName(context, articleType), true);
                if (!enabled) {
                    return false;
                }
            } catch (Exception e) {
            }

            // A match on one of these author names suppresses the notification and also clears the
            // in-flight counter.
            if (articleAuthor != null) {
                if (articleAuthor.equals("frandroid") ||
                        articleAuthor.equals("lesardoises") ||
                        articleAuthor.equals("frawin")
                    ) {

                    pendingRequests = 0;
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    protected void a(Context context, int total) {
    }

    // Unregisters from the app server if registered there
    @Override
    protected void d(Context context, String registrationId) {
        if (com.google.android.a.c_2.g(context)) {
            DeviceRegistrar.unregister(context, registrationId);
        }
    }

    @Override
    protected boolean a(Context context, String errorId) {
        // Returns whatever the superclass decides.
        return super.a(context, errorId);
    }

    // Parses the list of post ids sent for one site and queues them
    private static void queueArticles(String data, short type) {
        // Example: [{"post_id":12},{"post_id":34}] has its brackets stripped, is split into ["",
        // "12},", "34}"], drops the leading empty piece, and after the brace cleanup gives ids
        // [12, 34] with featured values [0, 0].
        if (data != null) {
            // The first and last characters are assumed to be the enclosing brackets.
            data = data.substring(1, data.length() - 1);
            String[] splits = data.split("\\{\\\"post_id\\\":");
            int shift = 0;
            // When the payload starts with the separator, the first piece is empty and is skipped
            // by shifting the indices.
            if (TextUtils.isEmpty(splits[0])) {
                shift = 1;
            }

            int masterIds[] = new int[splits.length - shift];
            short masterIdsFeature[] = new short[masterIds.length];

            for (int i = shift; i != splits.length; i++) {
                // Any piece containing the text "featured" is marked 1.
                if (splits[i].contains("featured")) {
                    masterIdsFeature[i - shift] = 1;
                } else {
                    masterIdsFeature[i - shift] = 0;
                }
                String thatId = splits[i].replaceAll("(\\{\\\"featured\\\":\\\"featured\\\",\\\"post_id\\\":)?", "");
                thatId = thatId.replaceAll("\\}(,)?", "");
                // Leftover characters make parseInt throw; handleNotification catches the
                // exception, and the rest of that push is abandoned.
                masterIds[i - shift] = Integer.parseInt(thatId);
            }

            if (masterIds != null) {
                if (pendingArticles == null) {
                    pendingArticles = new ArrayList<PendingArticle>();
                }
                for (int i = 0; i != masterIds.length; i++) {
                    // Entries are appended in payload order, after anything already queued.
                    pendingArticles.add(new PendingArticle(type, masterIds[i], masterIdsFeature[i]));
                }
            }
        }
    }
}
