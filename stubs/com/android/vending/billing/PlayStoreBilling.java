package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's billing service, which cannot run here. It answers unpaid: nothing
 * is owned and a purchase goes to the purchase screen, whose result the host gives. Only a test
 * may add an owned product or choose another response code.
 */
public class PlayStoreBilling extends IInAppBillingService.Stub {
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    public final ArrayList<String> owned = new ArrayList<>();
    public int buyResponseCode = 0;
    private final Context context;

    public PlayStoreBilling(Context context) {
        this.context = context;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Only the product ids are returned, whatever the type or continuation token, whereas
        // Play's billing service also returns the purchase data, their signatures and a
        // continuation token.
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", buyResponseCode);
        if (buyResponseCode == 0) {
            Intent purchase = new Intent(PURCHASE_SCREEN).putExtra("sku", sku).putExtra("payload", developerPayload);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }
}
