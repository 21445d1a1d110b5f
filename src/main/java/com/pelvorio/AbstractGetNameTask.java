package com.pelvorio;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Fetches the profile of the device's Google account in the background into GOOGLE_USER_DATA,
 * then opens the new-user form with the account's e-mail and closes the calling screen. The
 * subclass says where the profile is read from.
 */
public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, Void> {
	String TAG = "AbstractGetNameTask";

	/**
	 * Profile JSON (given_name, family_name, birthday) that Settings_auth_new_user fills its form
	 * from. "{}" until a profile is fetched, so the empty form parses it without an error.
	 */
	public static String GOOGLE_USER_DATA = "{}";

	protected Activity mActivity;
	protected String mEmail;

	AbstractGetNameTask(Activity activity, String email) {
		this.mActivity = activity;
		this.mEmail = email;
	}

	/**
	 * Returns the account's profile JSON, or null when the account is not known there.
	 */
	protected abstract String fetchProfile() throws IOException;

	@Override
	protected Void doInBackground(Void... params) {
		Log.i(TAG, "doInBackground");
		try {
			String profile = fetchProfile();
			if (profile != null) {
				GOOGLE_USER_DATA = profile;
			}
		} catch (IOException e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Intent intent = new Intent(mActivity, Settings_auth_new_user.class);
		intent.putExtra("email_id", mEmail);
		mActivity.startActivity(intent);
		mActivity.finish();
	}
}
