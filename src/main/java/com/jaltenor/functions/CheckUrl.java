package com.jaltenor.functions;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests a URL and gives (url, HTTP status code as text); the code is "0" when the server
 * cannot be reached.
 */
public class CheckUrl extends AsyncTask<String, Void, List<String>> {

	String TAG = "CheckUrl";

	protected List<String> doInBackground(String... params) {
		List<String> list = new ArrayList<String>();
		list.add(params[0]);
		try {
			list.add(String.valueOf(ConnConstants.executeReq(new URL(params[0]))));
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
			list.add("0");
		}
		return list;
	}
}
