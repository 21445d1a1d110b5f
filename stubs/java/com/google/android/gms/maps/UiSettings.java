// Stand-in for UiSettings of the Google Maps Android library (the library is not available here).
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mZoomControlsEnabled;

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}
}
