/*
 * Runs one purchase attempt for MainActivity.product_id. It shows a progress dialog, asks the
 * billing service for a buy intent off the UI thread, and launches that intent with request code
 * RC_REQUEST. MainActivity keeps the instance and forwards onActivityResult to onResult, which
 * either records the purchase or runs failAction. Success, whether from an existing or a new
 * purchase, sets MainActivity.isPaid and stores true under preferences name and key "432".
 */
package com.weldalia.booksforge.magazines.gplay;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.weldalia.booksforge.gp.ngjune2015.R;
import com.artifex.mupdfdemo.Utils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

class CheckPurchase extends AsyncTask<Void, Void, Bundle>
{
    private MainActivity mainActivity;
    /**
     * Runs when the purchase cannot complete: a billing error, a cancelled or failed result, or
     * unreadable result data. MainActivity passes the action that returns to the last free page.
     */
    private Runnable failAction;

    public CheckPurchase(MainActivity mainActivity, Runnable failAction)
    {
        this.mainActivity = mainActivity;
        this.failAction = failAction;
    }

    String payload = "";
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    boolean error = false;
    boolean alreadyPurchased = false;

    @Override
    protected void onPreExecute()
    {
        mainActivity.getProgressDialog().setMessage(mainActivity.getResources().getString(R.string.loading));
        mainActivity.getProgressDialog().show();
    }

    @Override
    protected Bundle doInBackground(Void... args)
    {
        try
        {
            Random r =new Random();
            int i = r.nextInt(100000);
            payload = mainActivity.product_id + i;
            Bundle buyIntentBundle = mainActivity.mService.getBuyIntent(3, mainActivity.getPackageName(),
                    mainActivity.product_id, "inapp", payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            switch (response)
            {
                case 0:
                    PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // The outcome of this launch arrives later through
                    // MainActivity.onActivityResult with RC_REQUEST, not through this task's
                    // return value, which is always null.
                    mainActivity.startIntentSenderForResult(buyIntent.getIntentSender(),
                            RC_REQUEST, new Intent(), 0, 0, 0);
                    break;
                // Code 7 is handled as an existing purchase. The toast is posted to the UI thread
                // because this runs in the background, and the paid flag is stored just as for a
                // new purchase.
                case 7:
                    mainActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast toast = Toast.makeText(mainActivity, R.string.already_purchased, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                    SharedPreferences sharedPref = mainActivity.getSharedPreferences("432", mainActivity.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPref.edit();
                    edit.putBoolean("432", true);
                    edit.apply();
                    mainActivity.isPaid = true;
                    alreadyPurchased = true;
                    break;
                // Any other code counts as an error and is reported in onPostExecute.
                default:
                    error = true;
                    break;
            }
        }
        catch (RemoteException | IntentSender.SendIntentException e)
        {
            error = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bundle v)
    {
        // On error the alert is shown and failAction runs. The progress dialog is dismissed in
        // every case, including after a buy intent was launched.
        if (error && !alreadyPurchased)
        {
            Utils.showAlert(mainActivity, mainActivity,
                        mainActivity.getResources().getString(R.string.alert_error),
                        mainActivity.getResources().getString(R.string.unknown_billing_error));
            failAction.run();
        }
        mainActivity.getProgressDialog().dismiss();
    }

    final static int RC_REQUEST = 1002;

    /**
     * Returns true whenever requestCode is RC_REQUEST, even when the purchase failed, so the
     * caller knows the result was consumed. For any other code it returns false and touches
     * nothing.
     */
    public boolean onResult(int requestCode, int resultCode, Intent data)
    {
        boolean result = false;
        if (requestCode == RC_REQUEST)
        {
            try
            {
                result = true;
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                int purchaseState;
                if (purchaseData != null)
                {
                   // A purchaseData string that is not valid JSON or lacks purchaseState throws
                   // JSONException, which runs failAction.
                   JSONObject jObj = new JSONObject(purchaseData);
                    purchaseState = jObj.getInt("purchaseState");
                }
                Log.e("PURCHASE", data.getStringExtra("INAPP_PURCHASE_DATA"));
                // Only RESULT_OK marks the purchase. A cancelled or failed flow runs failAction
                // instead.
                if (resultCode == mainActivity.RESULT_OK)
                {
                            mainActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast toast = Toast.makeText(mainActivity, R.string.successfully_purchased, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });
                            SharedPreferences sharedPref = mainActivity.getSharedPreferences("432", mainActivity.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sharedPref.edit();
                            edit.putBoolean("432", true);
                            edit.apply();
                            mainActivity.isPaid = true;

                }
                else
                {
                    failAction.run();
                }
            }
            catch (NullPointerException | JSONException e)
            {
                failAction.run();
            }
        }
        return result;
    }
}
