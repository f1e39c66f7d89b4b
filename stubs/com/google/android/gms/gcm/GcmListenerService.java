package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Cloud Messaging, which cannot run here: hands the extras of a delivered
 * message to onMessageReceived.
 */
public abstract class GcmListenerService extends Service {
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public void onMessageReceived(String from, Bundle data) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && RECEIVE.equals(intent.getAction()))
            onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
