/*
 * Covers push messaging end to end: registration during start-up, token refresh, message filtering
 * and the notifications it shows, received and clicked reports to the notification server, and the
 * device id. Messages are delivered by starting GcmIntentService with a receive intent. The
 * reports are checked through the log tags receive url and click url.
 */
package com.weldalia.booksforge.magazines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.artifex.mupdfdemo.Host;
import com.weldalia.booksforge.gp.ngjune2015.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private String magazineId;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The magazine id resource is both the magazine sent at registration and the bookid that
        // counts as this magazine.
        magazineId = app.getString(R.string.magazine_id);
    }

    @Test
    public void theStartRegistersTheDeviceAndStoresTheTokenAndTheServersUserId() {
        Host.launch();
        assertFalse(SharedPreferenceUtility.getRegistrationId(app).isEmpty());
        assertFalse(SharedPreferenceUtility.getUserId(app).isEmpty());
        // The server's reply is stored per magazine: its magazine id under the magazine id itself,
        // its categories under the _category key.
        assertEquals(magazineId, SharedPreferenceUtility.getValue(app, magazineId));
        assertEquals("news,travel", SharedPreferenceUtility.getValue(app, magazineId + "_category"));
    }

    @Test
    public void aStoredUserIdSkipsRegistration() {
        // With a user id already stored, start-up does not register and no token is stored.
        SharedPreferenceUtility.setValue(app, SharedPreferenceUtility.USER_ID, "42");
        Host.launch();
        assertEquals("", SharedPreferenceUtility.getRegistrationId(app));
        assertEquals("42", SharedPreferenceUtility.getUserId(app));
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShows() {
        // Without the Play services package, an alert mentioning Google Play services shows and no
        // token is stored.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        Host.launch();
        assertNotNull(Host.alert("Google Play services"));
        assertEquals("", SharedPreferenceUtility.getRegistrationId(app));
    }

    @Test
    public void aRefreshedTokenIsStored() {
        SharedPreferenceUtility.storeRegistrationId(app, "old");
        // Starting the listener service with the InstanceID action replaces the stored token.
        Robolectric.buildService(GcmIdListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        assertNotEquals("old", SharedPreferenceUtility.getRegistrationId(app));
        assertFalse(SharedPreferenceUtility.getRegistrationId(app).isEmpty());
    }

    @Test
    public void messagesAreReportedAndShownForThisMagazineAllOrAStoredCategoryWithAKnownType() throws InterruptedException {
        // Message 6 arrives before register, so no categories or user id are stored yet and it is
        // not shown.
        receive("6", "other_magazine", "", "text");
        // Calling register directly stores the categories from the server, news and travel, which
        // filter the next messages.
        ServerUtilities.register(app, "token", magazineId);
        receive("1", magazineId, "", "text");
        receive("2", "all", "", "url");
        // Message 3 is shown although it is for another magazine, because its category, travel, is
        // stored; message 4's sport is not stored.
        receive("3", "other_magazine", "travel", "default");
        receive("4", "other_magazine", "sport", "text");
        // Message 5 is for this magazine but of type poll, not one of text, url or default, so it
        // is not shown.
        receive("5", magazineId, "", "poll");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] types = {"text", "url", "default"};
        // Notifications are posted under their notification id, so ids 1 to 3 are the ones shown,
        // each titled with the app name and carrying its type as notif_type.
        for (int shown = 1; shown <= 3; shown++) {
            Notification notification = shadowOf(notifications).getNotification(shown);
            assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(types[shown - 1], shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notif_type"));
        }
        assertNull(shadowOf(notifications).getNotification(4));
        assertNull(shadowOf(notifications).getNotification(5));
        assertNull(shadowOf(notifications).getNotification(6));

        // Reports are sent off the test thread, so the log is polled for up to 100 tries of 100
        // ms. Message 6 had no user id, and getReportUrl gives null without one, so five received
        // reports are expected, whether or not each message was shown.
        for (int tries = 0; tries < 100 && ShadowLog.getLogsForTag("receive url").size() < 5; tries++)
            Thread.sleep(100);
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("receive url");
        assertEquals(5, reports.size());
        for (ShadowLog.LogItem report : reports)
            assertTrue(report.msg, report.msg.contains("/notification/received?"));
    }

    private void receive(String notificationId, String bookId, String category, String type) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notification_id", notificationId)
                .putExtra("bookid", bookId).putExtra("category_id", category).putExtra("type", type).putExtra("message", "News " + notificationId)
                .putExtra("url", "https://news.example/" + notificationId);
        // startCommand runs the service on this message right away.
        Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void aTappedNotificationOpensTheReaderWhichReportsItAsClickedAndOpensItsUrl() {
        ActivityController<?> controller = Host.launch();
        // An intent without a notification must not be reported as clicked.
        controller.newIntent(new Intent().putExtra("other", "extra"));
        Host.settle();
        assertTrue(ShadowLog.getLogsForTag("click url").isEmpty());
        receive("7", "all", "", "url");
        PendingIntent tap = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7).contentIntent;
        assertTrue(shadowOf(tap).isActivityIntent());
        // The tap opens the reader activity itself, which receives it through newIntent.
        assertEquals(controller.get().getComponentName(), shadowOf(tap).getSavedIntent().getComponent());
        controller.newIntent(shadowOf(tap).getSavedIntent());
        Host.settle();
        assertEquals("https://news.example/7", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("click url");
        assertEquals(1, reports.size());
        // The clicked report has the form that getReportUrl builds.
        assertTrue(reports.get(0).msg, reports.get(0).msg.contains("/notification/clicked?user_id=" + SharedPreferenceUtility.getUserId(app) + "&notification_id=7"));
    }

    @Test
    public void theDeviceIdIsTheMd5OfTheWifiMacIn32HexDigits() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A fixed MAC makes getDeviceId deterministic; the expected value is 32 hex digits.
        shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("0f607264fc6318a92b9e13c65db7cd3c", CommonUtilities.getDeviceId(app));
    }
}
