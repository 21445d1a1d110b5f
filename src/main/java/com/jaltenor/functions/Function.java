package com.jaltenor.functions;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jaltenor.GetSsoId;
import com.pelvorio.functions.GlobalVariables;

import java.security.SecureRandom;
import java.util.List;

public class Function {

	String TAG = "Function";
	Context mCtx;

	public Function(Context context) {
		mCtx = context;
	}

	/**
	 * Text of the library's string resource for a status code: "404" and "500" have their own
	 * texts, other codes error_<code> or msg_<code>, and error_unknown any code without a text.
	 */
	public String getErrorText(String code) {
		String name;
		if ("404".equals(code)) {
			name = "error_http_404";
		} else if ("500".equals(code)) {
			name = "error_connection";
		} else if ("message_100".equals(code) || "after_register".equals(code)) {
			name = code;
		} else if (hasString("error_" + code)) {
			name = "error_" + code;
		} else if (hasString("msg_" + code)) {
			name = "msg_" + code;
		} else {
			name = "error_unknown";
		}
		try {
			return mCtx.getResources().getString(com.garmeren.R.string.class.getField(name).getInt(null));
		} catch (Exception e) {
			return mCtx.getResources().getString(com.garmeren.R.string.error_unknown);
		}
	}

	private boolean hasString(String name) {
		try {
			com.garmeren.R.string.class.getField(name);
			return true;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	/**
	 * Logs in with the stored account and device ids and keeps the session in ConnConstants
	 * ("0" when the login fails). reportError == 1 (screens) reports a failed login's text to the user;
	 * reportError == 0 (the background service) stays silent.
	 */
	public void SSO_ID(String type, int reportError) {
		SharedPreferences sPref = mCtx.getSharedPreferences("DATA", Context.MODE_PRIVATE);
		String status = null;
		try {
			GetSsoId task = new GetSsoId(mCtx);
			task.execute(sPref.getString("username", ""), sPref.getString("password", ""),
					sPref.getString("User_id", ""), sPref.getString("Mobile_id", ""), type,
					sPref.getString("UserToken", ""), sPref.getString("MobToken", ""));
			List<String> answer = task.get();
			status = answer.get(0);
			if ("200".equals(status)) {
				ConnConstants.sso_id = answer.get(1);
				ConnConstants.key_1 = answer.get(2);
				ConnConstants.key_2 = answer.get(3);
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
		ConnConstants.sso_id = "0";
		ConnConstants.key_1 = "0";
		ConnConstants.key_2 = "0";
		if (reportError == 1) {
			((GlobalVariables) mCtx.getApplicationContext()).setSystemErrors(getErrorText(status));
		}
	}

	// Random letters and digits, e.g. a generated password.
	public String randomString(int len) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		SecureRandom rnd = new SecureRandom();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(chars.charAt(rnd.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
