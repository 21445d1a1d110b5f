/*
 * Shows a map of points of sale around a search center and lets the user open a merchant's details
 * from a marker. onCreate sets up the map-type and radius spinners and the merchant logo, collects
 * values from the stored "mycards" rows, and obtains the map. A map tap saves the new center to
 * preferences. A radius change clears the map. Both then call addMarkersToMap, which starts a
 * GetPosInfo load and waits for its answer on a worker thread. On the UI thread it draws the
 * center and one marker per XML item, filling hashMap so that onInfoWindowClick can map a marker
 * to its merchant, logo and token.
 */
package com.pelvorio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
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

/**
 * Registered as its own map-click, info-window-click and spinner listener, so one onItemSelected
 * serves both spinners.
 */
public class Search extends FragmentActivity implements OnMapClickListener,
		OnInfoWindowClickListener, OnItemSelectedListener {
	
	protected CharSequence[] merchants = { "Select" };
	protected ArrayList<CharSequence> selectedMerchants = new ArrayList<CharSequence>();
	/**
	 * Holds column 3 of each "mycards" row; when no merchant filter is set, a point whose merchant
	 * id equals any entry gets a green default pin.
	 */
	protected ArrayList<String> stringList = new ArrayList<String>();

	private TextView mTopText;
	private GoogleMap mMap;
	private Marker mYourLocation;
	/**
	 * Keys are a marker id (mapping to its merchant id), "logo" plus a merchant id, and "token"
	 * plus a merchant id; it is filled while markers are drawn and read in onInfoWindowClick.
	 */
	HashMap<String, String> hashMap = new HashMap<String, String>();
	SharedPreferences sPref;
	/**
	 * Stays 0 until the first result is drawn, then becomes 1, so later loads keep the user's
	 * current zoom instead of 14.
	 */
	int cameraInitialized = 0;
	Bitmap bitmap = null;
	GlobalVariables appVariables;
	public static DB db;
	static final String KEY_ITEM = "ITEM";
	String[][] arr;
	GpsLocation gps;
	byte[] img;
	byte[] img_marker;
    /**
     * Static, so the chosen radius outlives this activity instance; it is sent as the third
     * argument of each load and shown in the center marker's snippet.
     */
    static String radius = "0.5";
    /** The newest marker load; an older one's answer is not drawn. */
    GetPosInfo lastLoad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, or Android throws; hence it
        // precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.marker_demo);
		
        Spinner spinner = (Spinner) findViewById(R.id.layers_spinner);
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.layers_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // setLayer tells the two spinners apart only by the label text, so map-type labels and
        // radius labels must stay distinct.
        spinner.setOnItemSelectedListener(this);
        
        Spinner spinner01 = (Spinner) findViewById(R.id.Spinner01);
        ArrayAdapter<CharSequence> adapter01 = ArrayAdapter.createFromResource(
                this, R.array.radius_array, android.R.layout.simple_spinner_item);
        adapter01.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner01.setAdapter(adapter01);
        spinner01.setOnItemSelectedListener(this);
        
    	// Get Merchant details from Global Variables
    	appVariables = (GlobalVariables) getApplicationContext();
    	final ImageView logoView = (ImageView) findViewById(R.id.merchant_logo);
    	img = appVariables.getMerchantImage();
    	
    	// Insert Merchant details to screen
    	if (img != null) {
			logoView.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
    	} else {
    		logoView.setImageResource(R.drawable.logo);
    	}

        //load reward cards into favourites array
        db = new DB(this);
        db.open();            
        // Column 3 of each row is gathered into a fresh stringList; an empty cursor leaves the
        // list empty, and a null cursor keeps the field's initial empty list.
        Cursor c = db.getAllData("mycards", null);
		if (c != null) {
			stringList = new ArrayList<String>();
			if (c.moveToFirst()) {
				do {
					stringList.add(c.getString(3).toString());
				} while (c.moveToNext());
			}
			c.close();
		}
		db.close();
        
        // Get a handle to the Map Fragment
		setUpMapIfNeeded();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	/**
	 * The map is fetched and configured only while mMap is null, so both onCreate and every
	 * onResume can call this; if getMap() returns null, the next onResume tries again.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void changeCamera(CameraUpdate update) {
		changeCamera(update, null);
	}

	/**
	 * Animates rather than jumps; callback may be null when nothing needs to run after the
	 * animation.
	 */
	private void changeCamera(CameraUpdate update, CancelableCallback callback) {
		mMap.animateCamera(update, callback);
	}

	/**
	 * Listeners are installed once, right after the map is first obtained; the custom adapter
	 * renders the info window of every marker.
	 */
	private void setUpMap() {
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.setMyLocationEnabled(true);
		// Set listeners for marker events.
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMapClickListener(this);
	}

	// Removes all markers, overlays, and polylines from the map.
	public void onClearMap(View view) {
		if (!checkReady()) {
			return;
		}
		mMap.clear();
	}

	// Removes all markers, overlays, and polylines from the map. Adds markers
	// back into the map.
	public void onResetMap(View view) {
		if (!checkReady()) {
			return;
		}
		mMap.clear();
		addMarkersToMap();
	}

	/**
	 * Shows a short toast and returns false while the map is not yet obtained, so callers can
	 * return early instead of using a null mMap.
	 */
	private boolean checkReady() {
		if (mMap == null) {
			Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** A class implementing the {@link InfoWindowAdapter} interface. */
	class CustomInfoWindowAdapter implements InfoWindowAdapter {

		/**
		 * Both views are inflated once and reused for every marker, so render must overwrite every
		 * field on each call.
		 */
		private final View mWindow;
		private final View mContents;

		CustomInfoWindowAdapter() {
			mWindow = getLayoutInflater().inflate(R.layout.custom_info_window,
					null);
			mContents = getLayoutInflater().inflate(
					R.layout.custom_info_contents, null);
		}

		/**
		 * Returning a non-null view here makes the Maps API use it as the whole window, so
		 * getInfoContents is consulted only when this returns null.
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
			if (marker.getTitle().equals(
					getString(R.string.center_of_search))) {
				badge = 0;
			} else
				badge = 0;
			((ImageView) view.findViewById(R.id.badge)).setImageResource(badge);

			String title = marker.getTitle();
			TextView titleUi = ((TextView) view.findViewById(R.id.title));
			// A null title still sets empty text, because the reused view would otherwise show the
			// previous marker's title.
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
			// Snippets of 12 characters or fewer are blanked. A point's snippet is "Address: " (9
			// characters) plus the address, so an address of 3 characters or fewer shows nothing.
			if (snippet != null && snippet.length() > 12) {
				SpannableString snippetText = new SpannableString(snippet);
				snippetText.setSpan(new ForegroundColorSpan(Color.BLUE), 0, snippet
						.length(), 0);
				snippetUi.setText(snippetText);
			} else {
				snippetUi.setText("");
			}
		}
	}

	@Override
	public void onMapClick(LatLng point) {
    	// Clearing first removes the old center and points; the marker added here sits on the
    	// tapped point, titled with LatLng's string form.
    	mMap.clear();
		
		Location l = new Location("Test");
		l.setLatitude(point.latitude);
		l.setLongitude(point.longitude);
		LatLng latLng = new LatLng(l.getLatitude(), l.getLongitude());
		MarkerOptions markerOptions = new MarkerOptions().position(latLng)
				.title(latLng.toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.center_arrow));
		mMap.addMarker(markerOptions);

		// The tapped point is stored before loading because addMarkersToMap reads the center only
		// from preferences, not from a parameter.
		saveData("saved_latitude", "" + l.getLatitude());
		saveData("saved_longitude", "" + l.getLongitude());
    	
		addMarkersToMap();
	}
	
	void saveData(String name, String source) {
        sPref = getSharedPreferences("DATA", MODE_PRIVATE);
        // commit() writes synchronously on the calling thread, so the stored value is in place
        // before addMarkersToMap reads it.
        Editor ed = sPref.edit();
        ed.putString(name, source);
        ed.commit();
	}
	
	/** Adds the search center and the points of sale around it to the map. */
	private void addMarkersToMap() {

        sPref = getSharedPreferences("DATA", MODE_PRIVATE);
        // Both keys default to an empty string until a map tap stores them.
        String saved_latitude = sPref.getString("saved_latitude", "");
        String saved_longitude = sPref.getString("saved_longitude", "");
        
        double Lat = Functions.gps_coordinates(saved_latitude);
		double Lng = Functions.gps_coordinates(saved_longitude);
		
		// A zero in either coordinate counts as no saved center, and the GPS position is used
		// instead. If GPS cannot give a location, the settings alert is shown and Lat and Lng keep
		// their current values, so the load still runs with them.
		if (Lat == 0 || Lng == 0) {
			gps = new GpsLocation(this);
	    	// Check if GPS enabled    
	        if(gps.canGetLocation()){
	             
	        	Lat = gps.getLatitude();
	        	Lng = gps.getLongitude();
	            Toast.makeText(getApplicationContext(), "Your Location is - \nLat: " 
	            		+ Lat + "\nLong: " + Lng, 300).show();
	        }else{
	            // Can't get location.
	            // GPS or network is not enabled.
	            // Ask user to enable GPS/network in settings.
	            gps.showSettingsAlert();
	        }
		}
		
        GetPosInfo getting = new GetPosInfo();
        // The center travels as strings built from the doubles and is parsed back with
        // Functions.gps_coordinates when drawn.
        String modified_latitude = "" + Lat;
        String modified_longitude = "" + Lng;
    	// The answer is awaited off the UI thread; the center marker, camera and points of sale are
    	// then drawn on it, reading the result through getting.get().
    	getting.execute(modified_latitude, modified_longitude, radius);
    	// Set right after starting, on the UI thread like the check below, so only the newest load
    	// can pass that check.
    	lastLoad = getting;
    	// The worker thread does the blocking get(), so the UI thread never waits; drawing is
    	// handed back to the UI thread because the map may only be changed there.
    	new Thread(new Runnable() { public void run() {
    	try {
    		getting.get();
    	} catch (Exception e) {
    		// the block below asks again and logs the failure
    	}
    	runOnUiThread(new Runnable() { public void run() {
		// Drops a result that a later tap or radius change has superseded. Example: the radius
		// goes from 1 to 2 km before the 1 km answer arrives; the 1 km result stops here and
		// cannot draw over the cleared map.
		if (getting != lastLoad) {
			return;
		}
		// Any exception while drawing, including a failing get(), is caught below and only logged,
		// leaving whatever was already drawn.
		try {
			final double dLatitude = Functions.gps_coordinates(modified_latitude);
			final double dLongitude = Functions.gps_coordinates(modified_longitude);


			mYourLocation = mMap.addMarker(new MarkerOptions()
					.position(new LatLng(dLatitude, dLongitude))
					.title(getString(R.string.center_of_search))
					.snippet(getString(R.string.radius) + " "
							+ radius + " km.")
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.center_arrow)));
			
			// Use the default zoom the first time, afterwards keep the user's zoom
			float zoomLevel = 14.0f;
			if (cameraInitialized == 0)
				cameraInitialized = 1;
			else
				zoomLevel = mMap.getCameraPosition().zoom;
			
			// The camera animates to the center, north-up and untilted.
			changeCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition.Builder()
					.target(new LatLng(dLatitude, dLongitude)).zoom(zoomLevel)
							.bearing(0)
							.tilt(0)
							.build()));

			Bundle extras = getIntent().getExtras();
			// "0", or no "m_id" extra, means every point of sale is drawn. Another "m_id" limits the
			// markers to that merchant.
			String m_id = "0";
			
			if (extras != null) {
				m_id = extras.getString("m_id", "0");
			}
			
	        // Element 0 of the result is a status: "200" leads to decoding element 1, and any
	        // other status is shown as the toast text.
	        if (getting.get().get(0).equals("200")) {
	    		// Element 1 is Base64 text; decoded as UTF-8, it is an XML document in which each
	    		// ITEM element describes one point of sale.
	    		byte [] decoded2 = Base64.decode(getting.get().get(1), Base64.NO_PADDING);
	    		
	    		String xml = null;
	    		try {
	    			xml = new String(decoded2, "UTF-8");
	    		} catch (UnsupportedEncodingException e) {
	    			e.printStackTrace();
	    		}
	    		XMLParser parser = new XMLParser();
	    		Document doc = parser.getDomElement(xml); // getting DOM element
				NodeList nl = doc.getElementsByTagName(KEY_ITEM);
				
				int dim = nl.getLength();
				// Twelve slots per item, while indices 1 to 9 are filled below and slot 0 stays
				// null.
				arr = new String[nl.getLength()][12];
				
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
			
				String status_id = parser.getValue(e, "STATUS");
				String name = parser.getValue(e, "NAME");
				String address = parser.getValue(e, "ADDRESS");
				String m_lat = parser.getValue(e, "LATITUDE");
				String m_lng = parser.getValue(e, "LONGITUDE");
				String merchant_id = parser.getValue(e, "MERCHANT_ID");
				String pos_id = parser.getValue(e, "POS_ID");
				String m_logo = parser.getValue(e, "M_LOGO");
				String marker = parser.getValue(e, "MARKER");
				String m_name = parser.getValue(e, "M_NAME");
				String m_token = parser.getValue(e, "M_TOKEN");
				String contacts = parser.getValue(e, "CONTACTS");
				arr[i][1] = status_id;
				arr[i][2] = name;
				arr[i][3] = address;
				arr[i][4] = m_lat;
				arr[i][5] = m_lng;
				arr[i][6] = merchant_id;
				arr[i][7] = pos_id;
				arr[i][8] = marker;
				arr[i][9] = m_name;
				
				final double singleLatitude = Functions.gps_coordinates(m_lat);
				final double singleLongitude = Functions.gps_coordinates(m_lng);
				
				
				// Use the marker image, falling back to the merchant logo
				if (marker != null)
					img_marker = Base64.decode(marker, Base64.NO_PADDING);
				
				// The logo replaces the marker bytes only when they decode to empty text.
				// Non-empty bytes are decoded into a bitmap icon; otherwise a default pin is used.
				if (new String(img_marker).equals(""))
					if (m_logo != null)
					img_marker = Base64.decode(m_logo, Base64.NO_PADDING);
				
				// With a specific m_id, points of other merchants are skipped; the chosen
				// merchant's points get a green default pin when no image bytes are present.
				if (!m_id.equals("0"))
					if (merchant_id.equals(m_id)) {
						if (!new String(img_marker).equals("")) {
							// Text fields arrive Base64-encoded and are decoded with the platform
							// charset; the title reads merchant name, a colon, then point name.
							mYourLocation = mMap.addMarker(new MarkerOptions()
								.position(new LatLng(singleLatitude, singleLongitude))
								.title(new String(Base64.decode(m_name,	Base64.DEFAULT)) + ": " + new String(Base64.decode(name,	Base64.DEFAULT)))
								.snippet("Address: " + new String(Base64.decode(address, Base64.DEFAULT)))
								.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeByteArray(img_marker, 0, img_marker.length))));
						} else {
							mYourLocation = mMap.addMarker(new MarkerOptions()
								.position(new LatLng(singleLatitude, singleLongitude))
								.title(new String(Base64.decode(m_name,	Base64.DEFAULT)) + ": " + new String(Base64.decode(name,	Base64.DEFAULT)))
								.snippet("Address: " + new String(Base64.decode(address, Base64.DEFAULT)))
								.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
						}
							// Lets onInfoWindowClick map the tapped marker back to its merchant;
							// logo and token are keyed per merchant, so a later point of the same
							// merchant overwrites them.
							hashMap.put(mYourLocation.getId(), merchant_id);
							hashMap.put("logo" + merchant_id, m_logo);
							hashMap.put("token" + merchant_id, m_token);
						} 
				
					// With no filter every item is drawn; col starts at hue 0 (red) and becomes
					// green when the merchant id equals any stored card value.
					if (m_id.equals("0")) {
						float col = 0.0f;
						for (int q = 0; q < stringList.size(); q++) {
					         String card_merchant_id = stringList.get(q);
					         if (merchant_id.equals(card_merchant_id))
					        	 col = BitmapDescriptorFactory.HUE_GREEN;
					         }
						if (!new String(img_marker).equals("")) {
							mYourLocation = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(singleLatitude, singleLongitude))
							.title(new String(Base64.decode(m_name, Base64.DEFAULT)) + ": " + new String(Base64.decode(name, Base64.DEFAULT)))
							.snippet("Address: " + new String(Base64.decode(address, Base64.DEFAULT)))
							.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeByteArray(img_marker, 0, img_marker.length))));
						} else {
							mYourLocation = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(singleLatitude, singleLongitude))
							.title(new String(Base64.decode(m_name, Base64.DEFAULT)) + ": " + new String(Base64.decode(name, Base64.DEFAULT)))
							.snippet("Address: " + new String(Base64.decode(address, Base64.DEFAULT)))
							.icon(BitmapDescriptorFactory.defaultMarker(col)));
						}
						
						hashMap.put(mYourLocation.getId(), merchant_id);
						hashMap.put("logo" + merchant_id, m_logo);
						hashMap.put("token" + merchant_id, m_token);
					} 
					
			}
			String s = "";
			for (int i = 0; i < nl.getLength(); i++) {
				
				for (int j = 1; j <=7; j++ ) {
					s += arr[i][j]+"; ";
				}
			}
		        
    		} else
    	        Toast.makeText(Search.this, getting.get().get(0), Toast.LENGTH_SHORT).show();
		
			
		} catch (Exception e) {
			// Failures are only logged, so the user sees no error on screen.
			Log.d("LOG_TAG", e.getClass() + " error: " + e.getMessage());
		}
    	}});
    	}}).start();
    
	}

	/**
	 * Called when the user clicks on a marker's info window.
	 */
	@Override
	public void onInfoWindowClick(final Marker marker) {
		
		// Markers with no entry, such as the search center or the tapped point, give null here and
		// open nothing.
		String merchant_id = hashMap.get(marker.getId());
		if (merchant_id == null) {
			return;
		}
		String m_logo = hashMap.get("logo"+merchant_id);
        
        String m_token = hashMap.get("token"+merchant_id);
        
	// Details open only while online; offline, the toast shows the text that Function gives for
	// "500".
	if (ConnConstants.isOnline(getApplicationContext())) {
			
		Intent info_intent = new Intent(getBaseContext(), Info.class);
		
		// The "" + prefix turns a missing logo or token into the text "null" rather than a null
		// extra.
		info_intent.putExtra("m_id", "" + merchant_id);
		info_intent.putExtra("m_logo", "" + m_logo);
		info_intent.putExtra("m_token", "" + m_token);
		
		startActivity(info_intent);
	} else {
		Toast.makeText(getApplicationContext(), new Function(getApplicationContext()).getErrorText("500"), Toast.LENGTH_SHORT).show();
	}
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    // Both spinners land here; the selected label alone decides what setLayer does.
	    String layer = (String) parent.getItemAtPosition(position);
	    setLayer(layer);
	 }

	 @Override
	 public void onNothingSelected(AdapterView<?> parent) {
	 }
	   
	 /**
	  * Map-type labels come from string resources, radius labels are literal strings; a radius
	  * match stores the value, clears the map and starts a new load, and any other label is only
	  * logged.
	  */
	 private void setLayer(String layerName) {
	      if (!checkReady()) {
	         return;
	      }
	   
	      if (layerName.equals(getString(R.string.normal))) {
	         mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	      }
	      else if (layerName.equals(getString(R.string.hybrid))) {
	         mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	      }
	      else if (layerName.equals(getString(R.string.satellite))) {
	         mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
	      }
	      else if (layerName.equals(getString(R.string.terrain))) {
	         mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
	      }
	      else if (layerName.equals("0.5 km")) {
	         // Example: choosing "2 km" stores "2", which is sent with the next load and shown in
	         // the center snippet.
	         radius = "0.5";
 			// Clearing before reloading removes the old points; the lastLoad check stops a slower,
 			// earlier load from drawing over the new result.
 			mMap.clear();
 			addMarkersToMap();
	      }
	      else if (layerName.equals("1 km")) {
	         radius = "1";
 			mMap.clear();
 			addMarkersToMap();
	      }
	      else if (layerName.equals("2 km")) {
	         radius = "2";
 			mMap.clear();
 			addMarkersToMap();
	      }
	      else if (layerName.equals("3 km")) {
	         radius = "3";
 			mMap.clear();
 			addMarkersToMap();
	      }
	      else if (layerName.equals("4 km")) {
	         radius = "4";
 			mMap.clear();
 			addMarkersToMap();
	      }
	      else if (layerName.equals("5 km")) {
	         radius = "5";
 			mMap.clear();
 			addMarkersToMap();
	      }
	      else {
	         Log.i("LDA2", "Error setting layer with name " + layerName);
	      }
	 }
}
