package com.pelvorio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;
import com.jaltenor.GetPosInfo;
import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Function;
import com.jaltenor.functions.GpsLocation;
import com.jaltenor.functions.XMLParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowLog extends FragmentActivity implements
		GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener, AdapterView.OnItemSelectedListener {

	String[][] arr;
	byte[] img;

	
	public static DB db;
	static String radius = "0.5";
	/** The newest marker load; an older one's answer is not drawn. */
	GetPosInfo lastLoad;
	GlobalVariables appVariables;
	
	HashMap<String, String> hashMap = new HashMap<String, String>();;
	

	private GoogleMap mMap;
	
	private Marker mYourLocation;
	
	static final String KEY_ITEM = "ITEM";

	int cameraPositioned = 0;
	GpsLocation gps;

	SharedPreferences sPref;

	protected CharSequence[] merchants = { "Select" };

	protected ArrayList<CharSequence> selectedMerchants = new ArrayList<CharSequence>();

	protected ArrayList<String> stringList = new ArrayList<String>();

	private TextView mTopText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marker_demo);

		// Get objects with data from cache
		appVariables = (GlobalVariables) getApplicationContext();

		// set logo merchant
		ImageView logoView = (ImageView) findViewById(R.id.merchant_logo);
		img = appVariables.getMerchantImage();
		if (img.length != 0) {
			logoView.setImageBitmap(BitmapFactory.decodeByteArray(img, 0,
					img.length));
		}
		

		// Show layers
		Spinner spinner = (Spinner) findViewById(R.id.layers_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.layers_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		
		// Radius
		Spinner spinner2 = (Spinner) findViewById(R.id.Spinner01);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
				this, R.array.radius_array,
				android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(adapter2);
		spinner2.setOnItemSelectedListener(this);

		// 1. Create DB
		db = new DB(this);
		// 2. Open DB
		db.open();
		// Column 3 of "mycards" holds the merchant id. The list is replaced only when a cursor is
		// returned, and an empty table leaves it empty.
		Cursor c = db.getAllData("mycards", null); // get merchants_id
		if (c != null) {
			stringList = new ArrayList<String>();
			if (c.moveToFirst()) {
				do {
					stringList.add(c.getString(3).toString()); // m_id
				} while (c.moveToNext());
			}
			c.close();
		}
		db.close();


		setUpMapIfNeeded();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Safe to repeat, since setUpMapIfNeeded does nothing once mMap is set.
		setUpMapIfNeeded();
	}

	/**
	 * Sets up the map if it is possible to do so (i.e., the Google Play
	 * services APK is correctly installed) and the map has not already been
	 * instantiated.. This will ensure that we only ever call setUpMap() once.
	 * <p>
	 * A user can return to this FragmentActivity after following the prompt and
	 * correctly installing/updating/enabling the Google Play services. Since
	 * the FragmentActivity may not have been completely destroyed during this
	 * process (it is likely that it would only be stopped or paused),
	 * onCreate() may not be called again so we should call this method in
	 * onResume() to guarantee that it will be called.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// getMap() returns null while Google Play services is unavailable. mMap then stays
			// null and the next onResume tries again.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Animates the camera to the given position.
	 */
	private void changeCamera(CameraUpdate update) {
		changeCamera(update, null);
	}
	
	/**
	 * Animates the camera to the given position.
	 */
	private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
			mMap.animateCamera(update, callback);
	}
	
	/**
	 * Configures the map controls, sets the custom adapter for markers and
	 * registers the click listeners.
	 * <p>
	 * This should only be called once and when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap() {
		// 1. Enable zoom controls
		mMap.getUiSettings().setZoomControlsEnabled(true);		
		// 2. Enable my location
		mMap.setMyLocationEnabled(true);
		// 3. Set custom info window adapter
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		// 4. Click Event.
		mMap.setOnInfoWindowClickListener(this);
		
		mMap.setOnMapClickListener(this);
		
	}
	
	/*
	 * Will be called when the map is clicked. The tapped point is saved as the
	 * new center of search and the markers are reloaded around it.
	 */
	@Override
	public void onMapClick(LatLng point) {

		// Clearing removes the old center and merchant markers. addMarkersToMap then adds its own
		// center marker on top of this one.
		mMap.clear();
		Location currentLocation = new Location("Test");
		currentLocation.setLatitude(point.latitude);
		currentLocation.setLongitude(point.longitude);
		LatLng savedLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
		MarkerOptions optNew = new MarkerOptions().position(savedLocation).title(savedLocation.toString())
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.center_arrow));
		
		mMap.addMarker(optNew);
		
		
		// Stored as text in the "DATA" preferences, where addMarkersToMap reads them back as the
		// new search center.
		saveData ("saved_latitude", Double.toString(currentLocation.getLatitude()));
		saveData ("saved_longitude", Double.toString(currentLocation.getLongitude()));	
		
		addMarkersToMap();
	}
	
	// Save data to app
	void saveData (String key, String val) {
		sPref = getSharedPreferences("DATA", MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString(key, val);
		// commit() writes before returning, so the reload that follows sees the new point.
		ed.commit();		
	}
	
	/**
	 * Adds markers to the map with a custom Adapter.
	 */
	private void addMarkersToMap() {
		
		sPref = getSharedPreferences("DATA", MODE_PRIVATE);

		String savedLatitude = sPref.getString("saved_latitude", "");
		String savedLongitude = sPref.getString("saved_longitude", "");		
		
		double latitude = Functions.gps_coordinates(savedLatitude);
		double longitude = Functions.gps_coordinates(savedLongitude);
		
		// A zero coordinate counts as no saved point, and the device location is used instead. If
		// no location can be had, the settings alert is shown and the search still runs with the
		// coordinates as they are.
		if (latitude == 0 || longitude == 0) {
			// Create class object
			gps = new GpsLocation(ShowLog.this);
			// check if GPS enabled
			if (gps.canGetLocation()) {
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();
				Toast.makeText(
						getApplicationContext(),
						"Your Location is - \nLat: " + latitude + "\nLong: "
								+ longitude, 300).show();
			} else {
				gps.showSettingsAlert(); // can't get location / GPS or Network
											// is not enabled. Ask user to
											// enable GPS/network in settings
				
			}
		}		
		
		GetPosInfo asyncTask = new GetPosInfo();
		String lat = String.valueOf(latitude);
		String lon = String.valueOf(longitude);
		asyncTask.execute(lat, lon, radius);	
		lastLoad = asyncTask;
		// The answer is awaited off the UI thread; the markers are then drawn on it.
		new Thread(new Runnable() { public void run() {
		try {
			asyncTask.get();
		} catch (Exception e) {
			// the block below asks again and logs the failure
		}
		runOnUiThread(new Runnable() { public void run() {
		if (asyncTask != lastLoad) {
			return;
		}
		try { 
		
			// Parses the same strings that were sent to GetPosInfo, so the center marker matches
			// the searched point.
			double latitude = Functions.gps_coordinates(lat);
			double longitude = Functions.gps_coordinates(lon);
				
			mYourLocation = mMap
					.addMarker(new MarkerOptions()
							.position(new LatLng(latitude, longitude))
							.title(getString(R.string.center_of_search))
							.snippet(getString(R.string.radius) + " "+ radius +" km.")
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.center_arrow)));											
			
			// Zoom
			float zoom;
			// Only the first load of this instance zooms to 14. Later loads keep whatever zoom the
			// user has set.
			if (cameraPositioned == 0) {
				zoom = 14F;
				cameraPositioned = 1;
			} else {
				zoom = mMap.getCameraPosition().zoom;
			}
			changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
		            .target(new LatLng (latitude, longitude))      // Center of search
		            .zoom(zoom)                   // Sets the zoom
		            .bearing(0)                // Sets the orientation of the camera to north
		            .tilt(0)                   // Sets the tilt of the camera to 0 degrees
		            .build()));
			

			// m_id and key_array_array come from the starting Intent. Without extras, or without
			// "m_id", the filter is "0"; without the array it is skipped.
			Bundle bundle = getIntent().getExtras();
			String m_id = "0";
			Object[] objectArray = null;
			if (bundle != null) {
				m_id = bundle.getString("m_id", "0");
				objectArray = (Object[]) bundle.getSerializable("key_array_array");
			}

			// convert to multidimensional String array
			if (objectArray != null) {

				String[][] arrayReceived = new String[objectArray.length][];
				for (int i = 0; i < objectArray.length; i++) {
					arrayReceived[i] = (String[]) objectArray[i];
					// output to test array received
					Log.i("m_id", ( arrayReceived[i] ).toString());
				}
				
			} 
											
							

			// 1. Check HTTP code from server
			if (asyncTask.get().get(0).equals("200")) {
									
				// 2. Get data from server					
				byte[] xmlBytes = Base64.decode(asyncTask.get().get(1), Base64.NO_PADDING);
				// Holds the decoded XML text of the server reply, parsed below for ITEM elements.
				String xml = null;
				try {
					xml = new String(xmlBytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
													
				// 3. Decode XML
				String node_STATUS = null;
				String node_NAME = null;
				String node_ADDRESS = null;
				String node_LATITUDE = null;
				String node_LONGITUDE = null;
				String node_MERCHANT_ID = null;
				String node_POS_ID = null;
				XMLParser parser = new XMLParser();															
				// getting DOM element
				Document doc = parser.getDomElement(xml);
				// get a nodeList of elements
				NodeList nl = doc.getElementsByTagName(KEY_ITEM);

				// create a two dimensional array.
				arr = new String[nl.getLength()][8]; // 0 1 2 3 4 5 6 7
				
				// 4. Show XML data
				// looping through all item nodes <ITEM>
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);

					// Save data from node to variables
					node_STATUS = parser.getValue(e, "STATUS");
					node_NAME = parser.getValue(e, "NAME");
					node_ADDRESS = parser.getValue(e, "ADDRESS");
					node_LATITUDE = parser.getValue(e, "LATITUDE");
					node_LONGITUDE = parser.getValue(e, "LONGITUDE");
					node_MERCHANT_ID = parser.getValue(e, "MERCHANT_ID");
					node_POS_ID = parser.getValue(e, "POS_ID");
					hashMap.put("logo" + node_MERCHANT_ID, parser.getValue(e, "M_LOGO"));
					hashMap.put("token" + node_MERCHANT_ID, parser.getValue(e, "M_TOKEN"));
					
					arr[i][1] = node_STATUS;
					arr[i][2] = node_NAME;
					arr[i][3] = node_ADDRESS;
					arr[i][4] = node_LATITUDE;
					arr[i][5] = node_LONGITUDE;
					arr[i][6] = node_MERCHANT_ID;						
					arr[i][7] = node_POS_ID;						
					
					double posLatitude = Functions.gps_coordinates(node_LATITUDE);
					double posLongitude = Functions.gps_coordinates(node_LONGITUDE);
								
					// With m_id "0" the next block draws every item. Otherwise only items whose
					// MERCHANT_ID equals the passed id get a marker, all in green (hue 120).
					if (!m_id.equals("0")) {
						if (node_MERCHANT_ID.equals(m_id)){						
							mYourLocation = mMap
									.addMarker(new MarkerOptions()
											.position(new LatLng(posLatitude, posLongitude))
											.title(new String(Base64.decode(node_NAME, Base64.DEFAULT)))
											.snippet("Address: " + new String(Base64.decode(node_ADDRESS, Base64.DEFAULT)))
											.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
							// Add marker to HashMap
							hashMap.put(mYourLocation.getId(), node_MERCHANT_ID); 
						}
					}
					
					if (m_id.equals("0")) {
						
						float hue = 0.0F;
						
						// Merchants found in the card list from the "mycards" table get hue 120
						// (green). All others keep hue 0, the default red.
						for (int h = 0; h < stringList.size(); h++) {
							String cardMerchantId = stringList.get(h);
							if (node_MERCHANT_ID.equals(cardMerchantId)) {
								// Green colour
								hue = BitmapDescriptorFactory.HUE_GREEN;
							}
						}
						
						mYourLocation = mMap
								.addMarker(new MarkerOptions()
										.position(new LatLng(posLatitude, posLongitude))
										.title(new String(Base64.decode(node_NAME, Base64.DEFAULT)))
										.snippet("Address: " + new String(Base64.decode(node_ADDRESS, Base64.DEFAULT)))
										.icon(BitmapDescriptorFactory.defaultMarker(hue)));
									
						// Add marker to HashMap
						hashMap.put(mYourLocation.getId(), node_MERCHANT_ID); 
					}

				}
				
				// printout 2d array
				String show = "";
				// Prints only columns 1 to 7, matching the filled part of each row.
				for (int row = 0; row < nl.getLength(); row++) {
					for (int col = 1; col <= 7; col++) {
						show += arr[row][col] + "; ";
					}
				}
				
				Log.i("OK-3", show);
			} else {
				Toast.makeText(ShowLog.this, asyncTask.get().get(0), Toast.LENGTH_SHORT).show();
			}
			
			
		} catch (Exception e) {
			// Every failure here is only logged, and markers added before the failure stay on the
			// map.
			Log.d("LOG_TAG", e.getClass() + " error: " + e.getMessage());
	    }
		}});
		}}).start();
	}	

	/*
	 * Utility method that checks that the map is ready for use. Displays a
	 * toast if the map is not ready.
	 */
	private boolean checkReady() {
		boolean isReady = true;
		if (mMap == null) {
			Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT)
					.show();
			isReady = false;
		}
		return isReady;
	}

	/*
	 * When the clear button is clicked, all of the markers should disappear.
	 */
	public void onClearMap(View view) {
		if (!checkReady()) {
			return;
		}
		mMap.clear();
	}

	/*
	 * When the reset button is clicked, reset the map
	 */
	public void onResetMap(View view) {
		if (!checkReady()) {
			return;
		}
		mMap.clear();
		// Reloads around the saved center, or around the device location when none is saved.
		addMarkersToMap();

	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		
	    String merchant_id = hashMap.get(marker.getId());
	    // the search center has no merchant and opens nothing
	    if (merchant_id == null) {
	    	return;
	    }
	    
	    if (ConnConstants.isOnline(getApplicationContext())) {
	    	
			Intent infoIntent = new Intent(getBaseContext(), Info.class).putExtra("m_id", merchant_id + "")
					.putExtra("m_logo", hashMap.get("logo" + merchant_id) + "").putExtra("m_token", hashMap.get("token" + merchant_id) + "");
		    startActivity(infoIntent);
			
    	} else {

    		Toast.makeText(getApplicationContext(), new Function(
    				getApplicationContext()).getErrorText("500"), Toast.LENGTH_SHORT).show();
    	}	    
		
		// Shown on every click on a merchant's info window, after either branch.
		Toast.makeText(getBaseContext(), "Click Info Window",
				Toast.LENGTH_SHORT).show();
	    
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		// Both spinners share this listener, and their labels tell them apart. A spinner also
		// reports its initial selection after layout, so the first radius item starts a marker
		// load on its own.
		setLayer((String) parent.getItemAtPosition(pos));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/*
	 * Changes the map type or the search radius depending on the selected
	 * spinner item. A new radius reloads the markers.
	 */
	private void setLayer(String layerName) {
		if (!checkReady()) {
			return;
		}
		
		
		if (layerName.equals(getString(R.string.normal))) {
			// Normal
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// 2. Hybrid
		} else if (layerName.equals(getString(R.string. hybrid))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		// 3. Satellite
		} else if (layerName.equals(getString(R.string. satellite))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		// 4. Terrain
		} else if (layerName.equals(getString(R.string. terrain))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);			
		} else if (layerName.equals("0.5 km")) {
			radius = "0.5";
			mMap.clear();
			addMarkersToMap();
		} else if (layerName.equals("1 km")) {
			radius = "1";
			mMap.clear();
			addMarkersToMap();
		} else if (layerName.equals("2 km")) {
			radius = "2";
			mMap.clear();
			addMarkersToMap();
		} else if (layerName.equals("3 km")) {
			radius = "3";
			mMap.clear();
			addMarkersToMap();
		} else if (layerName.equals("4 km")) {
			radius = "4";
			mMap.clear();
			addMarkersToMap();
		} else if (layerName.equals("5 km")) {
			radius = "5";
			mMap.clear();
			addMarkersToMap();
		} else {
			Log.i("LDA2", "Error setting layer with name " + layerName);
		}
	}
	
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private final View mWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
		private final View mContents = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
		
		/**
		 * Returning a view here means getInfoContents is not consulted. The same two views are
		 * re-rendered for every marker.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}
		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mContents);
			return mContents;
		}

		private void render(Marker marker, View view) {
			int badge;
			// Both branches give 0, so setImageResource(0) leaves the badge without an image.
			if (marker.getTitle().equals(getString(R.string.center_of_search))) {
				badge = 0;
			} else {
				badge = 0;
			}
			((ImageView) view.findViewById(R.id.badge)).setImageResource(badge);
			
			String title = marker.getTitle();
			TextView titleUi = ((TextView) view.findViewById(R.id.title));
			if (title != null) {
				// Spannable string allows us to edit the formatting of the text.
				SpannableString titleText = new SpannableString(title);
				titleText.setSpan(new ForegroundColorSpan(Color.RED), 0, titleText.length(), 0);
				titleUi.setText(titleText);
			} else {
				titleUi.setText("");
			}
			String snippet = marker.getSnippet();
			TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
			// Snippets of 12 characters or fewer are hidden. "Address: " is 9 characters, so an
			// address of 3 characters or fewer shows nothing, while one of 4 characters (13 in
			// total) is shown.
			if (snippet != null && snippet.length() > 12) {
				SpannableString snippetText = new SpannableString(snippet);
				snippetText.setSpan(new ForegroundColorSpan(Color.BLUE), 0, snippet.length(), 0);
				snippetUi.setText(snippetText);
			} else {
				snippetUi.setText("");
			}
		}
	}

}
