package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' instance ids, which cannot run here: the instance id is made
 * on the device and kept; each token is a new one of this instance.
 */
public class InstanceID {
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        return new InstanceID(id);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        // The token is made on the device and the call never fails, whereas Play services fetch
        // the token from a server.
        return id + ":" + scope + ":" + authorizedEntity + ":" + UUID.randomUUID();
    }
}
