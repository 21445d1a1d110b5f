package com.pelvorio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.jaltenor.functions.ConnConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Started by the "Yes" answer of Settings_auth's registration dialog. Takes the device's first
 * Google account, fetches its profile and opens the new-user form filled with it. Without a Google
 * account on the device it says so and opens the empty form.
 */
public class SplashActivity extends Activity {
	String TAG = "SplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		AbstractGetNameTask.GOOGLE_USER_DATA = "{}";
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length > 0) {
			new GetNameInForeground(this, accounts[0].name).execute();
		} else {
			Toast.makeText(this, R.string.auth_client_play_services_err_notification_msg,
					Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, Settings_auth_new_user.class));
			finish();
		}
	}

	/**
	 * Reads the profile from the Google sign-in stand-in, GET HTTP_SITE_URL/userinfo?email=...,
	 * which answers 404 for an account it does not know.
	 */
	class GetNameInForeground extends AbstractGetNameTask {

		GetNameInForeground(Activity activity, String email) {
			super(activity, email);
		}

		@Override
		protected String fetchProfile() throws IOException {
			URL url = new URL(ConnConstants.HTTP_SITE_URL + "/userinfo?email="
					+ URLEncoder.encode(mEmail, "UTF-8"));
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			try {
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						con.getInputStream(), "UTF-8"));
				StringBuilder profile = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					profile.append(line);
				}
				reader.close();
				return profile.toString();
			} finally {
				con.disconnect();
			}
		}
	}
}
