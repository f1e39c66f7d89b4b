/*
 * Wraps one private preferences file named booksforge. Every value is a string and reads default
 * to "", so callers test isEmpty rather than null; the registration-id and user-id helpers only
 * fix the key.
 */
package com.weldalia.booksforge.magazines;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values, in one preferences file.
 */
public final class SharedPreferenceUtility {
    static final String REGISTRATION_ID = "registration_id";
    static final String USER_ID = "user_id";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("booksforge", Context.MODE_PRIVATE);
    }

    /** Gives "" when nothing is stored under key. */
    public static String getValue(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void setValue(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // it sees the new value; a null value removes the key.
        preferences(context).edit().putString(key, value).apply();
    }

    public static void storeRegistrationId(Context context, String token) {
        setValue(context, REGISTRATION_ID, token);
    }

    public static String getRegistrationId(Context context) {
        return getValue(context, REGISTRATION_ID);
    }

    public static String getUserId(Context context) {
        return getValue(context, USER_ID);
    }
}
