/*
 * Fetches the document password for this issue in the background and stores it both on the
 * activity and in shared preferences. The issue id resource is Base64-encoded and posted through
 * Utils.postGetInfo, and only a reply whose meta.status is "success" changes MainActivity.info.
 * The work holds the activity's infoLock, which requestPassword also takes, so a password check
 * waits for this result.
 */
package com.weldalia.booksforge.magazines;

import android.os.AsyncTask;
import android.util.Base64;

import com.weldalia.booksforge.gp.ngjune2015.R;
import com.artifex.mupdfdemo.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

class CheckInfo extends AsyncTask<Integer, Integer, Void> {
    private final Object infoLock;
    private MainActivity mainActivity;

    public CheckInfo(final MainActivity mainActivity, final Object infoLock) {
        this.mainActivity = mainActivity;
        this.infoLock = infoLock;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected Void doInBackground(Integer... magazinePosition) {
        synchronized (infoLock) {
            String issuePdf = mainActivity.getResources().getString(R.string.issue_id);
            try {
                issuePdf = Base64.encodeToString(issuePdf.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                JSONObject jResult = Utils.postGetInfo("https://api.example/101/Pavilion/201407142/App/pdfpass", issuePdf);

                if (jResult != null && jResult.getJSONObject("meta").getString("status").equals("success")) {
                    JSONObject jData = jResult.getJSONObject("data");
                    // A literal "null" pass is stored as the empty string, which the activity
                    // treats as no password.
                    mainActivity.info = jData.getString("pass").equals("null") ? "" : jData.getString("pass");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Saved whatever the outcome, so a failed request saves the value info already held.
            SharedPreferenceUtility.setValue(mainActivity.getApplicationContext(), "info", mainActivity.info);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
