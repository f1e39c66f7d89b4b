/*
 * Puts a pay-to-read gate on the reader: pages past getLastFreePage stay closed until isPaid is
 * true. onCreate restores isPaid from preferences, binds the Play billing service and starts
 * CheckAlreadyPurchased. createUI installs a page-change listener that shows the purchase dialog.
 * The dialog's buy button starts a CheckPurchase, and its cancel or failure action jumps back to
 * the last free page. onActivityResult forwards results to that CheckPurchase.
 */
package com.weldalia.booksforge.magazines.gplay;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldalia.booksforge.gp.ngjune2015.R;
import com.android.vending.billing.IInAppBillingService;
import com.artifex.mupdfdemo.SelectivePageChangeRequestListener;

public class MainActivity extends com.weldalia.booksforge.magazines.assets.MainActivity
{

    /**
     * Written by CheckAlreadyPurchased and CheckPurchase and read by the page gate. The stored
     * "432" flag lets it survive restarts.
     */
    boolean isPaid = false;
    AlertDialog alertDialog = null;
    String product_id = "";

    /**
     * Null until onServiceConnected delivers the binder, and null again after
     * onServiceDisconnected.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    // The first tenth of the document is readable without purchase
    @Override
    protected int getLastFreePage()
    {
        // Uses integer division. A 25-page document gives 2, so the gate blocks once pageNum - 1
        // exceeds 2. A document under 10 pages gives 0.
        Log.e("Huj", String.valueOf(core.countPages() / 10));
        return core.countPages() / 10;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences loginSwitch = getSharedPreferences("432", MODE_PRIVATE);
        // Restores a purchase recorded by either task on an earlier run. The background check
        // below can only turn the flag on, never off.
        isPaid = loginSwitch.getBoolean("432", false);
        product_id = getResources().getString(R.string.magazine_id);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService only starts the connection; mService stays null until the callback arrives.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        CheckAlreadyPurchased check = new CheckAlreadyPurchased(this);
        check.execute();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(mServiceConn);
    }

    @Override
    public void createUI(Bundle savedInstanceState)
    {
        super.createUI(savedInstanceState);
        mDocView.setSelectivePageChangeRequestListener(new SelectivePageChangeRequestListener()
        {
            @Override
            public void onPageChangeRequest()
            {
                if (!isPaid && pageNum - 1 > getLastFreePage())
                {
                    // The dialog work is posted to the UI thread. Activity.runOnUiThread runs it
                    // at once if the listener was already called there.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showPurchaseDialog(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // This is passed as both the cancel and the failure action, so
                                    // declining or failing to buy returns the view to the last
                                    // free page.
                                    mDocView.goToIndex(getLastFreePage());
                                }
                            });
                        }
                    });
                }
            }
        });
         // The listener reacts only to later change requests. A pageNum already past the free
         // range when the UI is built is corrected here directly, without a dialog.
         if (!isPaid && pageNum - 1 > getLastFreePage())
         {
             mDocView.goToIndex(getLastFreePage());
         }
    }

    private CheckPurchase checkPurchase = null;

    boolean mPurchaseRequested;

    void showPurchaseDialog(final Runnable onCancelAction)
    {
        // Dismisses any earlier dialog so that repeated requests show only one.
        if (alertDialog != null)
        {
            alertDialog.dismiss();
        }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // The dialog is not cancelable, so it closes only through one of its two buttons, and
            // a back press cannot skip onCancelAction.
            alertDialogBuilder.setCancelable(false);
            View dialogview = LayoutInflater.from(this).inflate(R.layout.dialog_purchase, null);
            alertDialogBuilder.setView(dialogview);
            RelativeLayout rlButton = dialogview.findViewById(R.id.rlButtonLogin);
            TextView tvtemp = dialogview.findViewById(R.id.tvNotLogged);
            setFontStyle(this, tvtemp);
            tvtemp = dialogview.findViewById(R.id.tvButtonLogin);
            setFontStyle(this, tvtemp);
            tvtemp = dialogview.findViewById(R.id.tvButtonCancel);
            setFontStyle(this, tvtemp);
            tvtemp = dialogview.findViewById(R.id.tvNotLoggedText);
            setFontStyle(this, tvtemp);
            alertDialog = alertDialogBuilder.create();
            rlButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The task is kept in checkPurchase so onActivityResult can route the buy
                    // intent's result to this same instance. Each click creates a new one because
                    // an AsyncTask executes only once.
                    checkPurchase = new CheckPurchase(MainActivity.this, onCancelAction);
                    checkPurchase.execute();
                    mPurchaseRequested = false;
                    alertDialog.dismiss();
                }
            });

            dialogview.findViewById(R.id.rlButtonCancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    alertDialog.dismiss();
                    onCancelAction.run();
                }
            });
            alertDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // checkPurchase is null until the buy button is pressed. super is always called so other
        // request codes still reach the base class.
        if (checkPurchase != null)
        {
            if (checkPurchase.onResult(requestCode, resultCode, data))
            {
                mPurchaseRequested = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
