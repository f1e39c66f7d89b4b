package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Stand-in for Google Play services' instance ids, which cannot run here: a token refresh. */
public abstract class InstanceIDListenerService extends Service {
    static final String ACTION = "com.google.android.gms.iid.InstanceID";

    public void onTokenRefresh() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction()))
            onTokenRefresh();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
