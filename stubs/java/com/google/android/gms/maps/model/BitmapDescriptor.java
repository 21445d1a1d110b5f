// Stand-in for BitmapDescriptor of the Google Maps Android library (the library is not available
// here). It keeps the hue of a default marker; an image icon has no hue (NO_HUE).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	public static final float NO_HUE = -1.0f;

	private final float mHue;

	BitmapDescriptor(float hue) {
		mHue = hue;
	}

	public float getHue() {
		return mHue;
	}
}
