// Stand-in for SupportMapFragment of the Google Maps Android library (the library and its map
// renderer are not available here). Its view is a scrolling list of text lines, one per marker of
// its GoogleMap (see GoogleMap).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getActivity());
		LinearLayout lines = new LinearLayout(getActivity());
		lines.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(lines);
		mMap.showIn(lines);
		return scroll;
	}
}
