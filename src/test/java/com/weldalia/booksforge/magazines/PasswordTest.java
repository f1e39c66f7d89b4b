/*
 * Tests how the reader gets the issue password. It is fetched from the server and cached under the
 * info key of the shared preferences, a wrong cached one is rejected with an alert, and nothing is
 * fetched while offline. The last test shows how CheckInfo treats server replies for other issue
 * ids.
 */
package com.weldalia.booksforge.magazines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.artifex.mupdfdemo.Host;
import com.weldalia.booksforge.gp.ngjune2015.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void thePublishersPasswordIsFetchedCachedAndUnlocksTheMagazine() {
        MainActivity activity = Host.launch().get();
        // The fetched password is cached and the magazine opens at page 1.
        assertEquals("Jn7-sample-2015", SharedPreferenceUtility.getValue(app, "info"));
        assertEquals(1, Host.pageNum(activity));
    }

    @Test
    public void aRejectedPasswordShowsTheErrorAlertWhoseOkClosesTheReader() {
        // A cached password that the reader rejects brings up the error alert, whose OK button
        // finishes the reader.
        SharedPreferenceUtility.setValue(app, "info", "wrong");
        MainActivity activity = Host.launch().get();
        AlertDialog alert = Host.alert(app.getString(R.string.alert_error));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineWithoutACachedPasswordShowsTheNetworkErrorAndFetchesNothing() {
        // No active network makes Utils.isOnline false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.launch();
        assertNotNull(Host.alert(app.getString(com.artifex.mupdfdemo.R.string.network_error)));
        // Nothing at all is stored under info, not even "".
        assertFalse(app.getSharedPreferences("booksforge", Context.MODE_PRIVATE).contains("info"));
    }

    @Test
    public void anotherStatusKeepsTheOldPasswordAndALiteralNullPassBecomesEmpty() {
        // An issue whose reply has another status keeps the password known before; the issue whose
        // reply carries a literal null pass stores "".
        assertEquals("old", fetchPasswordOfIssue("sample-issue-unknown"));
        assertEquals("", fetchPasswordOfIssue("sample-issue-free"));
    }

    /** Runs CheckInfo for an issue id of another issue, with "old" as the password known before. */
    private String fetchPasswordOfIssue(final String issueId) {
        // These Resources give issueId for issue_id and the normal strings for everything else, so
        // CheckInfo asks about another issue.
        final Resources otherIssue = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.issue_id ? issueId : super.getString(id);
            }
        };
        // The activity is made with new and never attached, so getResources and
        // getApplicationContext are overridden to give the issue's resources and the application.
        MainActivity activity = new com.weldalia.booksforge.magazines.assets.MainActivity() {
            @Override
            public Resources getResources() {
                return otherIssue;
            }

            @Override
            public Context getApplicationContext() {
                return app;
            }
        };
        activity.info = "old";
        // settle runs the queued background work and the delivery of its result before the stored
        // value is read.
        new CheckInfo(activity, activity.infoLock).execute();
        Host.settle();
        return SharedPreferenceUtility.getValue(app, "info");
    }
}
