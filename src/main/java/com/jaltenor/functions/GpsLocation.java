/*
 * Takes one position snapshot when constructed and answers every query from it. Nothing is
 * refreshed later, so a newer position needs a new instance. Callers check canGetLocation first
 * and can call showSettingsAlert when it returns false.
 */
package com.jaltenor.functions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's last known position from GPS or, failing that, the network provider.
 */
public class GpsLocation {

	Context mCtx;
	Location location;

	public GpsLocation(Context context) {
		mCtx = context;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// GPS is preferred; the network provider is asked only when GPS is off or has no last
			// fix.
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (location == null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			location = null;
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		// 0 is a real coordinate, so canGetLocation, not this value, tells whether a position
		// exists.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	// Offers the location settings when no position can be had.
	public void showSettingsAlert() {
		// AlertDialog needs a context that can show windows, such as an Activity.
		AlertDialog.Builder alert = new AlertDialog.Builder(mCtx);
		alert.setTitle("GPS");
		alert.setMessage("Location is not enabled. Open the location settings?");
		alert.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mCtx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alert.show();
	}
}
