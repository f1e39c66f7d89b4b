/*
 * register posts the device id, the token and the magazine id as a form to the server, then copies
 * three fields of the reply into the app's preferences. The user id it stores is what the report
 * URLs need later. The two report methods share getReportUrl and differ only in the last path
 * segment, received or clicked.
 */
package com.weldalia.booksforge.magazines;

import android.content.Context;
import android.net.Uri;

import com.artifex.mupdfdemo.Utils;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Talks to the notification server: registers the device and builds the addresses that report a
 * notification as received or clicked.
 */
public final class ServerUtilities {
    static final String NOTIFICATION_URL = "http://notifications.example/booksforge/notification/";

    /**
     * Registers the device, its GCM token and the magazine, and stores the user id, the magazine's
     * id and its categories that the server gives.
     */
    static void register(Context context, String token, String magazineId) {
        // getEncodedQuery gives the percent-encoded form body, for example
        // device_id=…&reg_id=…&magazine_id=…, without a leading question mark.
        String body = new Uri.Builder()
                .appendQueryParameter("device_id", CommonUtilities.getDeviceId(context))
                .appendQueryParameter("reg_id", token)
                .appendQueryParameter("magazine_id", magazineId)
                .build().getEncodedQuery();
        JSONObject reply = Utils.postGetInfo(CommonUtilities.SERVER_URL, body);
        // On failure nothing is stored, so the user id stays empty and the report URLs stay null.
        if (reply == null) {
            CommonUtilities.displayMessage("Registration failed");
            return;
        }
        SharedPreferenceUtility.setValue(context, SharedPreferenceUtility.USER_ID, reply.optString("user_id"));
        // Keys are per magazine: the server's magazine id goes under magazineId itself and its
        // categories, such as news,travel, under magazineId_category. optString stores "" when a
        // field is missing.
        SharedPreferenceUtility.setValue(context, magazineId, reply.optString("magazine_id"));
        SharedPreferenceUtility.setValue(context, magazineId + "_category", reply.optString("categories"));
        CommonUtilities.displayMessage("Registered, user id " + reply.optString("user_id"));
    }

    static URL getRegisterNotificationReceivedUrl(Context context, String notificationId) throws MalformedURLException {
        return getReportUrl(context, "received", notificationId);
    }

    static URL getRegisterNotificationClickedUrl(Context context, String notificationId) throws MalformedURLException {
        return getReportUrl(context, "clicked", notificationId);
    }

    /** Gives null when the user id or the notification id is missing. */
    private static URL getReportUrl(Context context, String event, String notificationId) throws MalformedURLException {
        String userId = SharedPreferenceUtility.getUserId(context);
        // Callers get null rather than a URL that lacks a parameter.
        if (userId.isEmpty() || notificationId == null)
            return null;
        // Example: event clicked, user 42 and notification 7 give NOTIFICATION_URL followed by
        // clicked?user_id=42&notification_id=7.
        return new URL(Uri.parse(NOTIFICATION_URL + event).buildUpon()
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter("notification_id", notificationId)
                .build().toString());
    }
}
