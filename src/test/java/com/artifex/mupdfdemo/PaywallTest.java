/*
 * Drives MainActivity's paywall through Host. While unpaid, turning to index 3 or later shows a
 * dialog with Buy and Cancel, Buy starts billing, and the billing result decides whether the paid
 * flag is stored. Each test sets the billing behaviour on Host.billing before launching.
 */
package com.artifex.mupdfdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBilling;
import com.weldalia.booksforge.gp.ngjune2015.R;
import com.weldalia.booksforge.magazines.gplay.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The free pages are index 0 to 2 of the 20; unpaid at the start, paid only through billing. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private void launch() {
        controller = Host.launch();
        activity = controller.get();
    }

    private Dialog purchaseDialog() {
        // The purchase dialog is recognised by its Buy view, rlButtonLogin; any other dialog, or a
        // dismissed one, gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.rlButtonLogin) != null ? dialog : null;
    }

    private boolean paid() {
        // The paid flag as the app stores it, in its own preferences file; it reads false when
        // absent.
        return activity.getSharedPreferences("432", Context.MODE_PRIVATE).getBoolean("432", false);
    }

    /** Turns past the free pages and presses Buy; gives the purchase screen that billing starts. */
    private ShadowActivity.IntentForResult buy() {
        // Index 3 is page 4, the first page past the free ones.
        activity.mDocView.goToIndex(3);
        purchaseDialog().findViewById(R.id.rlButtonLogin).performClick();
        // Settling lets the billing call run; when it starts no purchase screen, the next started
        // activity is null.
        Host.settle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void turningPastTheFreePagesShowsThePurchaseDialogAndCancelGoesBack() {
        launch();
        activity.mDocView.goToIndex(2);
        assertNull(purchaseDialog());
        activity.mDocView.goToIndex(3);
        // The turn itself goes through to page 4, with the dialog shown over it.
        assertEquals(4, activity.pageNum);
        purchaseDialog().findViewById(R.id.rlButtonCancel).performClick();
        assertNull(purchaseDialog());
        // Cancel goes back to page 3, the last free page.
        assertEquals(3, activity.pageNum);

        activity.mDocView.goToIndex(9);
        // After a turn to index 9 while unpaid, the recreated reader still comes back to page 3,
        // not 10.
        controller.recreate();
        Host.settle();
        assertEquals(3, controller.get().pageNum);
    }

    @Test
    public void aPurchaseMadeOnThePurchaseScreenOpensEveryPage() {
        launch();
        ShadowActivity.IntentForResult purchase = buy();
        assertEquals(PlayStoreBilling.PURCHASE_SCREEN, purchase.intent.getAction());
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"purchaseState\":0}"));
        Host.settle();
        assertTrue(paid());
        assertEquals(activity.getString(R.string.successfully_purchased), ShadowToast.getTextOfLatestToast());
        activity.mDocView.goToIndex(15);
        assertNull(purchaseDialog());
        assertEquals(16, activity.pageNum);
    }

    @Test
    public void aCancelledPurchaseGoesBackToTheLastFreePage() {
        launch();
        ShadowActivity.IntentForResult purchase = buy();
        // A cancelled purchase screen with no data leaves the flag unset.
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertFalse(paid());
        assertEquals(3, activity.pageNum);
    }

    @Test
    public void billingCodesOtherThanOkMarkAlreadyOwnedAsPaidAndShowAnErrorForTheRest() {
        // With this code no purchase screen starts; instead the flag is set and the
        // already-purchased toast shows.
        Host.billing.buyResponseCode = 7;
        launch();
        assertNull(buy());
        assertTrue(paid());
        assertEquals(activity.getString(R.string.already_purchased), ShadowToast.getTextOfLatestToast());

        // commit writes at once, so the second launch starts unpaid.
        activity.getSharedPreferences("432", Context.MODE_PRIVATE).edit().clear().commit();
        // With this code the error alert shows instead, the flag stays unset and the reader goes
        // back to page 3.
        Host.billing.buyResponseCode = 6;
        launch();
        assertNull(buy());
        assertFalse(paid());
        assertNotNull(Host.alert(activity.getString(R.string.unknown_billing_error)));
        assertEquals(3, activity.pageNum);
    }

    @Test
    public void aProductAlreadyOwnedAtTheStartIsPaid() {
        // The product id is the magazine id; reporting it as owned before launch makes start-up
        // mark the reader paid.
        Host.billing.owned.add(RuntimeEnvironment.getApplication().getString(R.string.magazine_id));
        launch();
        assertTrue(paid());
        activity.mDocView.goToIndex(15);
        assertNull(purchaseDialog());
    }
}
