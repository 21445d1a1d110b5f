/*
 * Process-wide settings and state for the server client: server addresses derived from one base,
 * the SOAP namespace, method names and actions, the session from the last login, the last card
 * check, the service's wait times, and helpers for network state and device identity. All fields
 * are static, so every screen, task and the service share one copy. A write such as sso_id = "0"
 * after a failed login therefore affects all of them at once. The static block sets the addresses
 * before any field can be read.
 */
package com.jaltenor.functions;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class ConnConstants {

	// The one server setting: every address below is derived from it.
	public static String server;
	public static String HTTP_URL;
	public static String HTTPS_URL;
	public static String HTTP_SITE_URL;
	public static String HTTPS_SITE_URL;
	public static String check_url;

	static {
		// The base comes from the JVM system property pelvorio.server, with a local default when
		// it is unset.
		setServer(System.getProperty("pelvorio.server", "http://localhost:8095"));
	}

	/**
	 * Calling this again re-points all five addresses. For a base B, HTTP_URL and HTTPS_URL become
	 * B + "/service.asmx", both site URLs are B itself, and check_url is B + "/check".
	 */
	public static void setServer(String base) {
		server = base;
		HTTP_URL = base + "/service.asmx";
		HTTPS_URL = HTTP_URL;
		HTTP_SITE_URL = base;
		HTTPS_SITE_URL = base;
		check_url = base + "/check";
	}

	public static final String NAMESPACE = "http://tempuri.org/";

	public static final String METHOD_GET_SSOID = "GetSsoId";
	public static final String METHOD_NEW_USER_REGISTRATION = "NewUserRegistration";
	public static final String METHOD_USER_REGISTRATION = "UserRegistration";
	public static final String METHOD_POS_REGISTRATION = "PosRegistration";
	public static final String METHOD_QR_POS_REGISTRATION = "QRPosRegistration";
	public static final String METHOD_INFO = "GetInfo";
	public static final String METHOD_POS_INFO = "PosInfo";
	public static final String METHOD_REGISTER_REWARD = "RegisterReward";
	public static final String METHOD_CHECK = "CheckCard";
	public static final String METHOD_ADD_CARD = "AddCard";
	public static final String METHOD_ACTIVATE_CARD = "ActivateCard";
	public static final String METHOD_GET_MERCHANT_INFO = "GetMerchantInfo";

	/**
	 * Each action is the namespace followed directly by the method name; the namespace's trailing
	 * slash is the only separator between them.
	 */
	public static final String SOAP_GET_SSOID = NAMESPACE + METHOD_GET_SSOID;
	public static final String SOAP_NEW_USER_REGISTRATION = NAMESPACE + METHOD_NEW_USER_REGISTRATION;
	public static final String SOAP_USER_REGISTRATION = NAMESPACE + METHOD_USER_REGISTRATION;
	public static final String SOAP_POS_REGISTRATION = NAMESPACE + METHOD_POS_REGISTRATION;
	public static final String SOAP_QR_POS_REGISTRATION = NAMESPACE + METHOD_QR_POS_REGISTRATION;
	public static final String SOAP_GET_INFO = NAMESPACE + METHOD_INFO;
	public static final String SOAP_REGISTER_REWARD = NAMESPACE + METHOD_REGISTER_REWARD;
	public static final String SOAP_CHECK_CARD = NAMESPACE + METHOD_CHECK;
	public static final String SOAP_ADD_CARD = NAMESPACE + METHOD_ADD_CARD;
	public static final String SOAP_ACTIVATE_CARD = NAMESPACE + METHOD_ACTIVATE_CARD;
	public static final String SOAP_GET_MERCHANT_INFO = NAMESPACE + METHOD_GET_MERCHANT_INFO;

	// Fixed key for account fields and the merchant's QR code; the server holds the same one.
	public static final String FIXED_KEY = "k7Qw2mZ9pLr4Xv8N";

	// Session from GetSsoId; "0" when there is none.
	public static String sso_id = "0";
	/**
	 * Set together with sso_id on a successful login and reset to "0" with it on failure.
	 */
	public static String key_1 = "0";
	public static String key_2 = "0";

	// Last card CheckCard asked about and its answer.
	public static String checked_card_number = "";
	public static String checked_card_status = "";

	// MPService's waits in ms: time while the server answers, time_check while it does not.
	public static int time = 2000;
	public static int time_check = 2000;

	/**
	 * Returns false when no network is active, and also when the active one is not connected.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// The HTTP status code; throws when the server cannot be reached.
	public static int executeReq(URL url) throws Exception {
		// Ten seconds each for connecting and reading, which bounds how long a server that is
		// unreachable or silent can hold the calling task.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// disconnect runs in finally, after the status is read and whether or not reading it
		// throws, so the connection is released on both paths.
		try {
			return conn.getResponseCode();
		} finally {
			conn.disconnect();
		}
	}

	public static String getDeviceName() {
		// Manufacturer and model joined by one space; sent as mobile_name at registration.
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * Each of these three lookups returns null when the app lacks the telephony permission;
	 * UserRegistration reads a null IMSI or IMEI as no SIM data.
	 */
	public static String imsi(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String imei(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String msisdn(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	// Identifies the device without a SIM: the Android id, else a random id kept for this install.
	public static String PdaNumber(Context context) {
		// The Android id can be null or empty, and in that case the stored fallback is used.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() != 0) {
			return id;
		}
		SharedPreferences prefs = context.getSharedPreferences("DEVICE", Context.MODE_PRIVATE);
		id = prefs.getString("pda_id", "");
		if (id.length() == 0) {
			// A UUID with its four hyphens removed, leaving 32 hexadecimal characters.
			id = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so a later call, even one right after, reads the same
			// id instead of generating a second one.
			prefs.edit().putString("pda_id", id).commit();
		}
		return id;
	}
}
