/*
 * Receives GCM push messages, reports each one as received, and shows a notification only for
 * those aimed at this magazine. onMessageReceived compares the payload's bookid and category_id
 * with the magazine id and comma-separated category list saved in shared preferences; a match on
 * either, or a bookid of "all", lets the message through. Matching messages are dispatched by
 * their type field to one of three builders, each wrapping an intent for the gplay MainActivity
 * and handing it to showNotification. The instance fields are overwritten on every message and
 * carry nothing between messages.
 */
package com.weldalia.booksforge.magazines;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.weldalia.booksforge.gp.ngjune2015.R;
import com.weldalia.booksforge.magazines.gplay.MainActivity;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GcmIntentService extends GcmListenerService {
    private static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder builder;
    private String category;
    private String bookId;
    private String bookIdSharedPreference;
    private String categorySharedPreference;
    /**
     * Holds the split stored category list for the current message only; it is reset along with
     * isCategoryExist on each call.
     */
    private String[] categories;
    private boolean isCategoryExist;

    /**
     * Show a notification in the notification bar
     *
     * @param context         Application context
     * @param notificationID  ID to be used for the notification
     * @param title           Title text for the notification
     * @param message         Message text for the notification
     * @param contentIntent   PendingIntent that will be executed when the notification is clicked
     * @param autoCancel      set setAutoCancel of the notification
     * @param ongoing         set setOngoing of the notification
     */
    public static void showNotification(Context context, String notificationID, String title, String message, PendingIntent contentIntent, boolean autoCancel, boolean ongoing) {
        // BigTextStyle repeats the title and shows the whole message when the notification is
        // expanded, where the plain content text may be cut short.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.app_icon)
                        .setAutoCancel(autoCancel)
                        .setOngoing(ongoing)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .setBigContentTitle(title)
                                .bigText(message));

        builder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The payload id doubles as the Android notification id, so it must be a decimal integer
        // string; a missing or non-numeric id makes parseInt throw, and a repeated id replaces the
        // notification already shown under it.
        mNotificationManager.notify(Integer.parseInt(notificationID),
                builder.build());
    }

    // Shows a notification for a push message that targets this magazine,
    // all magazines, or one of the stored categories.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        // Missing bookid or category_id fall back to the empty string, so the comparisons below
        // never see null.
        bookId = data.getString("bookid", "");
        category = data.getString("category_id", "");
        String message;
        String type;
        String url;
        String notificationId;

        Context context = getApplicationContext();
        // The stored magazine id lives under the key named by the magazine_id resource, and its
        // categories under that key plus "_category".
        bookIdSharedPreference = SharedPreferenceUtility.getValue(getApplicationContext(), getResources().getString(R.string.magazine_id));
        categorySharedPreference = SharedPreferenceUtility.getValue(getApplicationContext(), getResources().getString(R.string.magazine_id) + "_category");
        // Categories are stored comma separated. An empty entry (an empty stored value splits into
        // one) matches nothing.
        categories = categorySharedPreference.split(",");
        isCategoryExist = false;
        for (int i = 0; i < categories.length; i++) {
            // Duplicate entries are harmless, since the flag only needs one match; for example a
            // stored "3,7" with category_id "7" sets it.
            if (!categories[i].isEmpty() && categories[i].equals(category)) {
                isCategoryExist = true;
            }
        }

        notificationId = data.getString("notification_id");
        message = data.getString("message", "");
        type = data.getString("type", "");
        // Receipt is reported before the filtering below, so every message is acknowledged even
        // when no notification is shown.
        registerNotificationReceived(notificationId);

        // For example, a payload bookid of "all" is shown whatever id is stored, while bookid "5"
        // with a stored id "12" and no matching category is not.
        if (bookId.equals(bookIdSharedPreference) || bookId.equals("all") || isCategoryExist) {
            // Types other than text, url and default are dropped without a notification.
            if (type.equals("text")) {
                generateNotification(context, message, notificationId);
            } else if (type.equals("url")) {
                url = data.getString("url", "");
                generateURLNotification(context, message, url, notificationId);
            } else if (type.equals("default")) {
                generateWebviewNotification(context, message, notificationId);
            }
        }
    }

    //Generating text notification
    private void generateNotification(Context context, String message, String notificationID) {
        Intent notificationIntent;

        // Tapping opens the reader with a "notif_clicked" intent, carrying the type and
        // notification id; its onNewIntent reports the click.
        notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top of the stack,
        // delivering the intent to onNewIntent instead of creating a new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction("notif_clicked");
        notificationIntent.putExtra("notif_type", "text");
        notificationIntent.putExtra("notification_id", notificationID);

        // Using the current time as request code gives each PendingIntent its own identity so
        // notifications don't share extras; FLAG_CANCEL_CURRENT replaces any existing matching
        // one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        showNotification(context, notificationID, context.getString(R.string.app_name), message, contentIntent, true, false);
    }

    //Generating URL notification
    private void generateURLNotification(Context context, String message, String url, String notificationID) {
        Intent notificationIntent;

        notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only this builder adds the url extra; apart from that and notif_type it builds the same
        // intent as the text builder.
        notificationIntent.putExtra("url", url);
        notificationIntent.setAction("notif_clicked");
        notificationIntent.putExtra("notif_type", "url");
        notificationIntent.putExtra("notification_id", notificationID);

        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        showNotification(context, notificationID, context.getString(R.string.app_name), message, contentIntent, true, false);
    }

    //Generating Webview notification
    private void generateWebviewNotification(Context context, String message, String notificationID) {
        Intent notificationIntent;

        notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction("notif_clicked");
        notificationIntent.putExtra("notif_type", "default");
        notificationIntent.putExtra("notification_id", notificationID);

        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        showNotification(context, notificationID, context.getString(R.string.app_name), message, contentIntent, true, false);
    }

    /**
     * Sends the receipt report on its own thread so onMessageReceived does not wait on the
     * network; failures are only printed.
     */
    private void registerNotificationReceived(final String id) {
        Thread registerThread = new Thread() {
            @Override
            public void run() {
                URL url;

                try {
                    url = ServerUtilities.getRegisterNotificationReceivedUrl(getApplicationContext(), id);
                    // A null URL from ServerUtilities skips the request entirely.
                    HttpURLConnection conn = (HttpURLConnection) (url != null ? url.openConnection() : null);
                    if (conn != null) {
                        conn.setConnectTimeout(10000);
                    }
                    if (url != null) {
                        Log.d("receive url", url.toString());
                    }
                    if (conn != null) {
                        // getResponseMessage is what sends the request and waits for the reply;
                        // only a connect timeout is set, so reading the reply can wait
                        // indefinitely.
                        Log.d("receive response", conn.getResponseMessage());
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        registerThread.start();
    }
}
