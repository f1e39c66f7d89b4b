/*
 * Abstract reader activity that copies its bundled document, opens it with MuPDF, unlocks it with
 * a password fetched from the server, and registers the device for push notifications. onCreate
 * starts GCM registration, runs CopyFileTask behind a progress dialog, and starts CheckInfo when
 * no password is stored and the device is online. CopyFileTask calls the subclass's copyDocument
 * off the UI thread, then prepareMuPDFCore; a protected document goes to requestPassword, which
 * shares infoLock with CheckInfo so it reads info only after a running fetch completes.
 * onNewIntent handles taps on push notifications.
 */
package com.weldalia.booksforge.magazines;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.weldalia.booksforge.gp.ngjune2015.R;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class MainActivity extends MuPDFActivity {
	/**
	 * Document password, with the empty string meaning none is known; written by CheckInfo on its
	 * worker thread and read by requestPassword, both under infoLock.
	 */
	String info;
	AsyncTask<Void, Void, Void> mRegisterTask;
	final Object infoLock = new Object();
	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Push token, loaded from shared preferences and replaced by a freshly requested one in
	 * registerInBackground.
	 */
	private String token = "";
	private String userId = "";
	private InstanceID gcmInstance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerGCM();

		mAlertBuilder = new AlertDialog.Builder(this);
		// Disable screen capture
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.copying));
		// mAlertBuilder and progressDialog must exist before this task runs, since its callbacks
		// use both.
		copyFileTask = new CopyFileTask(savedInstanceState);
		copyFileTask.execute();

		info = SharedPreferenceUtility.getValue(getApplicationContext(), "info");
		// A stored password skips the network fetch; with none stored and no network, only an
		// error dialog appears and requestPassword later reports failure.
		if(info.equals("")) {
			if (Utils.isOnline(this)) {
				new CheckInfo(this, infoLock).execute();
			} else {
				Utils.showAlertDialog(this, getResources().getString(R.string.alert_error), getResources().getString(com.artifex.mupdfdemo.R.string.network_error), false);
			}
		}
	}

    /**
     * Called on a worker thread by CopyFileTask, and must finish its copy before returning because
     * prepareMuPDFCore runs right after it.
     */
    protected abstract void copyDocument();

	@Override
	protected String getFacebookLink() {
		return getString(R.string.facebook_link);
	}

	@Override
	protected String getMagazineNameEn() {
		return getString(R.string.magazine_name);
	}

	private class CopyFileTask extends AsyncTask<Integer, Integer, Void> {
		Bundle savedInstanceState;

		CopyFileTask(final Bundle savedInstanceState) {
			this.savedInstanceState = savedInstanceState;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Integer... magazinePosition) {
			copyDocument();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
            prepareMuPDFCore(savedInstanceState);

			if (core != null && core.needsPassword()) {
				// Password checking runs off the UI thread because requestPassword blocks on
				// infoLock until any CheckInfo fetch ends; the progress dialog stays up until
				// then.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... voids) {
						requestPassword(savedInstanceState);
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						progressDialog.dismiss();
					}
				}.execute();
				return;
			}

			// A document with zero pages is handled like one that failed to open.
			if (core != null && core.countPages() == 0)
				core = null;

			// Both the dismiss button and cancelling the dialog close the activity.
			if (core == null) {
				AlertDialog alert = mAlertBuilder.create();
				alert.setTitle(com.artifex.mupdfdemo.R.string.cannot_open_document);
				alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(com.artifex.mupdfdemo.R.string.dismiss),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				progressDialog.dismiss();
				alert.show();
				return;
			}

			createUI(savedInstanceState);
			progressDialog.dismiss();
		}
	}

	@Override
	public void requestPassword(final Bundle savedInstanceState) {
		synchronized (infoLock) {
			// Without a password every protected document fails here, whether the fetch failed or
			// never ran.
			if (!info.equals("")) {
				// Authentication runs on this worker thread; only UI work is posted back with
				// runOnUiThread.
				if (core.authenticatePassword(info)) {
					// password accepted, call createUI
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							createUI(savedInstanceState);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utils.showAlertDialog(MainActivity.this, getResources().getString(R.string.alert_error), getResources().getString(R.string.alert_error), true);
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showAlertDialog(MainActivity.this, getResources().getString(R.string.alert_error), getResources().getString(R.string.alert_error), true);
					}
				});
			}
		}
	}

	/**
	 * Registering for GCM
	 *
	 */
	private void registerGCM() {
		String TAG = "Register GCM";
		// When Play Services is unavailable, checkPlayServices has already shown a resolution
		// dialog or finished the activity, and registration is skipped.
		if (checkPlayServices()) {
			gcmInstance = InstanceID.getInstance(getApplicationContext());
			token = SharedPreferenceUtility.getRegistrationId(this);
			userId = SharedPreferenceUtility.getUserId(this);

			// Registration runs again on every launch while no user id is stored; a stored token
			// alone does not skip it.
			if (userId.isEmpty()) {
				registerInBackground();
			} else {
				Log.d(TAG, "UserId exist. - " + userId);
			}
		} else {
			Log.d(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously, registers the
	 * device with the server and stores the registration ID in the
	 * application's shared preferences.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg;
				try {
					if (gcmInstance == null) {
						gcmInstance = InstanceID.getInstance(getApplicationContext());
					}
					// The token must be assigned before registerDeviceToServer, whose task reads
					// this field to send it.
					token = gcmInstance.getToken(CommonUtilities.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
					msg = "Device registered, registration ID=" + token;
					registerDeviceToServer();
					// Stored only after server registration has been started, and skipped when
					// getToken throws.
					SharedPreferenceUtility.storeRegistrationId(getApplicationContext(), token);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;

			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d("Register task post", msg);
			}
		}.execute();
	}

	/**
	 * Checking play service on the device and if something is wrong,
	 * shows that it is not supported
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				// Returning false after showing the dialog means this launch skips push
				// registration even if the user resolves the problem.
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.d("Check Play services", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * registering user to the server
	 */
	private void registerDeviceToServer() {
		final Context context = getApplicationContext();
		mRegisterTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ServerUtilities.register(context, token, getResources().getString(R.string.magazine_id));
				Log.i("BooksActivity", "REGISTER FOR NOTIFICATIONS");
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mRegisterTask = null;
			}
		};
		mRegisterTask.execute(null, null, null);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// A tapped url notification opens its address.
		if ("url".equals(intent.getStringExtra("notif_type")))
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url"))));

		// Click reporting runs on a worker thread; any intent carrying a notification_id string is
		// reported whatever its type, and network errors are ignored.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String notificationId = null;

				if (intent != null && intent.getExtras() != null) {
					notificationId = intent.getStringExtra("notification_id");
				}
				if (notificationId != null) {
					try {
						URL url = ServerUtilities.getRegisterNotificationClickedUrl(getApplicationContext(), notificationId);
						HttpURLConnection conn = (HttpURLConnection) (url != null ? url.openConnection() : null);
						if (conn != null) {
							conn.setConnectTimeout(10000);
							Log.d("click url", url.toString());
							// getResponseMessage sends the request and waits for the reply.
							Log.d("click response", conn.getResponseMessage());
							conn.disconnect();
						}
					} catch (IOException ignored) {}
				}
				return null;
			}
		}.execute();
	}

    /**
     * Called on the UI thread after copyDocument; it should set core to the opened document, or
     * leave it null so the cannot-open dialog is shown.
     */
    protected abstract void prepareMuPDFCore(Bundle savedInstanceState);
}
