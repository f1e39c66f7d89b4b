/*
 * Each test calls setUp first, then launch or settle drives the app. AsyncTask work is queued on a
 * paused executor and runs only inside settle, together with the main looper, so tests can inspect
 * the state before and after background work. The static fields hold that executor and the billing
 * service, which tests adjust before a launch.
 */
package com.artifex.mupdfdemo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.android.vending.billing.PlayStoreBilling;
import com.weldalia.booksforge.magazines.gplay.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.Socket;

/**
 * The host's part of a start, with Robolectric as the device, shared by the start and the tests:
 * Play services are installed, the billing stand-in answers Play's billing action (unpaid) and the
 * stand-in servers are up. Background tasks run when settle() lets them.
 */
public final class Host {
    public static PausedExecutorService background;
    public static PlayStoreBilling billing;

    public static void setUp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        background = new PausedExecutorService();
        // From here on, AsyncTasks queue on background instead of running, until runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(background);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installs a package under the Play services name; PushTest removes it to reach the error
        // dialog.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        billing = new PlayStoreBilling(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding to Play's billing action now connects to billing, whose fields, such as
        // buyResponseCode and owned, tests set before launching.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);
        // Waits for something to accept connections on local port 443: up to 301 tries, 100 ms
        // apart, about 30 s in all, after which setUp fails.
        for (int tries = 0; ; tries++) {
            try (Socket publisher = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                if (tries == 300)
                    throw new IllegalStateException("the stand-in servers do not answer", e);
                Thread.sleep(100);
            }
        }
    }

    /** Runs the background tasks and the main looper until neither has work left. */
    public static void settle() {
        // The looper is idled before each runAll because finished tasks post their results to the
        // main looper, which may start further tasks; the loop ends once a pass runs no task.
        do {
            shadowOf(getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    public static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start, resume and visible before settling.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    public static int pageNum(MuPDFActivity activity) {
        return activity.pageNum;
    }

    /** The showing alert with this title or message, or null. */
    public static AlertDialog alert(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || !(dialog instanceof AlertDialog))
                continue;
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            // String.valueOf turns a missing title or message into "null", so the comparison never
            // throws; only dialogs that are still showing count.
            if (text.equals(String.valueOf(alert.getTitle())) || text.equals(String.valueOf(alert.getMessage())))
                return (AlertDialog) dialog;
        }
        return null;
    }
}
