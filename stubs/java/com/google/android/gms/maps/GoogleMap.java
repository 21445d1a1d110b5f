// Stand-in for GoogleMap of the Google Maps Android library (the library and its map renderer are
// not available here). No map is drawn: it keeps its markers, camera position, map type, UI
// settings and listeners, and shows each marker as a line of text (title - snippet, coloured by
// the hue of a default marker) in the view of its SupportMapFragment. A tap on a line is that
// marker's info window click. The map click listener is kept for callers to invoke.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private int mNextMarkerId = 0;
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
	private int mMapType = MAP_TYPE_NORMAL;
	private final UiSettings mUiSettings = new UiSettings();
	private boolean mMyLocationEnabled;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnMapClickListener mOnMapClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private LinearLayout mLines;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + mNextMarkerId++, options);
		mMarkers.add(marker);
		showMarkers();
		return marker;
	}

	public void clear() {
		mMarkers.clear();
		showMarkers();
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		mCameraPosition = update.mPosition;
		if (callback != null) {
			callback.onFinish();
		}
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	/** Called by SupportMapFragment with the layout its view shows the marker lines in. */
	void showIn(LinearLayout lines) {
		mLines = lines;
		showMarkers();
	}

	private void showMarkers() {
		if (mLines == null) {
			return;
		}
		mLines.removeAllViews();
		for (final Marker marker : mMarkers) {
			TextView line = new TextView(mLines.getContext());
			if (marker.getSnippet() != null) {
				line.setText(marker.getTitle() + " - " + marker.getSnippet());
			} else {
				line.setText(marker.getTitle());
			}
			BitmapDescriptor icon = marker.getIcon();
			if (icon != null && icon.getHue() != BitmapDescriptor.NO_HUE) {
				line.setTextColor(Color.HSVToColor(new float[] { icon.getHue(), 1.0f, 0.7f }));
			}
			line.setPadding(10, 10, 10, 10);
			line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnInfoWindowClickListener != null) {
						mOnInfoWindowClickListener.onInfoWindowClick(marker);
					}
				}
			});
			mLines.addView(line);
		}
	}
}
