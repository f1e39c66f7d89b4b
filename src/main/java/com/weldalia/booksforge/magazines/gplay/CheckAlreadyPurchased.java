/*
 * Asks the bound billing service, off the UI thread, which in-app items the user owns. Back on the
 * UI thread, it marks the activity as paid if product_id is among them. MainActivity.onCreate
 * starts it once. A match writes true under preferences name and key "432", the same entry
 * onCreate reads back into isPaid on later launches.
 */
package com.weldalia.booksforge.magazines.gplay;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

public class CheckAlreadyPurchased extends AsyncTask<Void, Void, Void>
{
    private MainActivity mainActivity;

    public CheckAlreadyPurchased(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    String payload = "";
    private ArrayList<String> mPurchaseList;
    @Override
    protected void onPreExecute()
    {
        // Clearing the list first means any failure in doInBackground leaves it null, and
        // onPostExecute then changes nothing.
        mPurchaseList = null;
    }

    @Override
    protected Void doInBackground(Void... args)
    {
        try
        {
            Random r =new Random();
            // The payload is product_id followed by a random number from 0 to 99999, passed as the
            // fourth argument.
            int i = r.nextInt(100000);
            payload = mainActivity.product_id + i;
            Bundle ownedItems = mainActivity.mService.getPurchases(3, mainActivity.getPackageName(),
                    "inapp", payload);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // Only response code 0 fills the list. Any other code is ignored, as is any exception,
            // such as from a null mService or bundle.
            switch (response)
            {
                case 0:
                    mPurchaseList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    break;
            }
        }
        catch (NullPointerException e)
        {

        }
        catch (Exception e)
        {

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v)
    {
        try
        {
            if (mPurchaseList != null)
            {
                for (String product : mPurchaseList)
                {
                    if (product.equals(mainActivity.product_id))
                    {
                        Log.e("PURCHASE", product);
                        SharedPreferences sharedPref = mainActivity.getSharedPreferences("432", mainActivity.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sharedPref.edit();
                        edit.putBoolean("432", true);
                        edit.apply();
                        mainActivity.isPaid = true;
                    }
                }
            }
        }
        catch (NullPointerException e)
        {
        }
    }
}
