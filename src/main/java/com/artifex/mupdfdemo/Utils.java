/*
 * Static helpers shared by the reader and the notification code: a connectivity check, two alerts
 * with only an OK button, and a form POST whose reply is parsed as a JSON object. None of them
 * keeps state between calls.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Utils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return network != null && network.isConnected();
    }

    /** A plain alert with an OK button. */
    public static void showAlert(Context context, Activity activity, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** An alert with an OK button; when finish is true, dismissing it closes the activity. */
    public static void showAlertDialog(final Activity activity, String title, String message, final boolean finish) {
        // The dismiss listener runs on any dismissal, OK or back, so with finish true the activity
        // closes either way.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finish)
                            activity.finish();
                    }
                }).show();
    }

    /** POSTs body to url and gives the reply as JSON, or null when the request fails. */
    public static JSONObject postGetInfo(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting gives up after 10 s; that ends in an IOException and so in null.
            conn.setConnectTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                // The body must already be form-encoded, as register builds it; a null body throws
                // NullPointerException, which is not caught here.
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status makes getInputStream throw IOException, so error replies also
            // give null.
            try (InputStream in = conn.getInputStream()) {
                // A reply that is not a single JSON object throws JSONException and gives null.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
