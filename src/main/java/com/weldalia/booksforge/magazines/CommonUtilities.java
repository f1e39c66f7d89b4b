/*
 * Constants and static helpers for push registration: the notification server URL, the GCM sender
 * id used when requesting tokens, a logging shortcut, and a device id made by hashing the Wi-Fi
 * MAC address with MD5.
 */
package com.weldalia.booksforge.magazines;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CommonUtilities {

    static final String SERVER_URL = "http://notifications.example/booksforge/user/register/";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Logs a message.
     */
    static void displayMessage(String message) {
        // LOGGING
        Log.i("Message", message);
    }

    /**
     * Returns the MD5 hex digest of the device's Wi-Fi MAC address.
     */
    static String getDeviceId(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String macAddress = wInfo.getMacAddress();
        String md5MacAddress;

        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            digest.update(macAddress.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a signed byte to 0 to 255, so byte -1 gives "ff" rather
                // than "ffffffff", and byte 10 gives "a", which the loop pads to "0a"; the 16 MD5
                // bytes therefore always give 32 hex digits.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5MacAddress = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Callers get an empty id instead of an exception when MD5 is unavailable.
            md5MacAddress="";
        }

        return md5MacAddress;
    }

}
