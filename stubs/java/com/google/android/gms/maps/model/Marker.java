// Stand-in for Marker of the Google Maps Android library (the library is not available here).
// GoogleMap.addMarker makes one from the caller's MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {

	private final String mId;
	private final MarkerOptions mOptions;

	public Marker(String id, MarkerOptions options) {
		mId = id;
		mOptions = options;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public String getSnippet() {
		return mOptions.getSnippet();
	}

	public BitmapDescriptor getIcon() {
		return mOptions.getIcon();
	}
}
