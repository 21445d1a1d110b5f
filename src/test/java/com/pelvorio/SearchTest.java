/*
 * Tests Search and, once, ShowLog: the screens that ask the stub server for points of sale within
 * the radius picked in Spinner01 around a centre, and show each point on the map view as one
 * TextView line after a "Search centre" line. The centre comes from the last known location, from
 * a point saved in the DATA preferences, or from a map tap, which also saves it. The helpers are
 * shared with ShowLogTest: start builds a screen and waits for its first search, pick chooses a
 * spinner item and waits again, and lines reads the lines under R.id.map. Line colours tell
 * markers apart, and tapping a line opens Info for that point.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Points of sale around the device's location or a tapped point. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	// Text colours the map stand-in gives green (hue 120) and red (hue 0) default markers.
	static final int GREEN = 0xff00b300, RED = 0xffb30000;

	@Rule
	public ServerRule server = new ServerRule();

	Context app = RuntimeEnvironment.getApplication();

	@Test
	public void searchesAroundLocationAndTappedPoint() {
		ServerRule.login(app);
		// The GPS fix is set before the screen opens, so the first search has a location to start
		// from.
		locate(app, LocationManager.GPS_PROVIDER, 38.7223, -9.1393);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.button2).performClick();
		// Search is built from the intent Main's button2 started, which carries no merchant
		// filter.
		Search search = start(Search.class, shadowOf(main).getNextStartedActivity());

		List<TextView> lines = lines(search);
		// At the default 0.5 km radius only one point lies near the fix, after the centre line.
		assertEquals(2, lines.size());
		assertEquals("Search centre - Radius 0.5 km.", text(lines.get(0)));
		assertEquals("Leaf Cafe: Leaf Cafe Rossio - Address: Praca D. Pedro IV 12", text(lines.get(1)));
		assertEquals(38.7223, map(search).getCameraPosition().target.latitude, 1e-9);

		// Widening the radius to 2 km brings four points, listed in the order the screen adds
		// them.
		pick(search, R.id.Spinner01, "2 km");
		lines = lines(search);
		assertEquals(5, lines.size());
		assertEquals("Tagus Kiosk: Tagus Kiosk Baixa - Address: Rua Augusta 100", text(lines.get(3)));
		// Two points at the same radius get different marker colours, which the line's text colour
		// shows.
		assertEquals(RED, lines.get(3).getCurrentTextColor());
		assertEquals("Oak Bakery: Oak Bakery Avenida - Address: Avenida da Liberdade 150", text(lines.get(4)));
		assertEquals(GREEN, lines.get(4).getCurrentTextColor());

		pick(search, R.id.layers_spinner, "Satellite");
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(search).getMapType());

		// The tap makes that point the new centre: the camera moves there and its coordinates are
		// saved, so a later start reads them before the location.
		search.onMapClick(new LatLng(38.7223, -9.1105));
		// the search waits off the UI thread: only the tapped point shows yet
		assertEquals(1, lines(search).size());
		// Once the answer arrives, the tapped point's line stays first and the 2 km search around
		// it adds the rest.
		drawn(search);
		lines = lines(search);
		assertEquals(3, lines.size());
		assertEquals("(38.7223, -9.1105)", text(lines.get(0)));
		assertEquals("Sunset Cinema: Sunset Cinema Graca - Address: Largo da Graca 8", text(lines.get(2)));
		assertEquals(-9.1105, map(search).getCameraPosition().target.longitude, 1e-9);
		assertEquals("-9.1105", app.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("saved_longitude", ""));

		// Clicking a point's line opens Info with that point's m_id and m_token.
		lines.get(2).performClick();
		Intent info = shadowOf(search).getNextStartedActivity();
		assertEquals(Info.class.getName(), info.getComponent().getClassName());
		assertEquals("14", info.getStringExtra("m_id"));
		assertEquals("m14-sunset", info.getStringExtra("m_token"));
	}

	@Test
	public void savedPointBeforeLocationAndCardsMerchantFilter() {
		ServerRule.login(app);
		locate(app, LocationManager.GPS_PROVIDER, 38.7223, -9.1393);
		// the centre an earlier tap on the map left
		app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("saved_latitude", "38.7358")
				.putString("saved_longitude", "-9.1393").commit();
		// as CardsFragment opens it for the Oak Bakery card
		Search search = start(Search.class, new Intent(app, Search.class).putExtra("m_id", "13"));
		// The saved point wins over the GPS fix, and m_id "13" keeps only that merchant's point
		// within 2 km.
		pick(search, R.id.Spinner01, "2 km");
		List<TextView> lines = lines(search);
		assertEquals(2, lines.size());
		assertEquals("Oak Bakery: Oak Bakery Avenida - Address: Avenida da Liberdade 150", text(lines.get(1)));
		assertEquals(GREEN, lines.get(1).getCurrentTextColor());
		// The camera sits on the saved latitude, not on the fix.
		assertEquals(38.7358, map(search).getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void merchantIdZeroOrNoneShowsEveryPoint() {
		ServerRule.login(app);
		locate(app, LocationManager.GPS_PROVIDER, 38.7223, -9.1393);
		// an id as it arrives from another screen, not the literal "0"
		Search search = start(Search.class, new Intent(app, Search.class).putExtra("m_id", String.valueOf(0)));
		pick(search, R.id.Spinner01, "2 km");
		// An id of "0" built at run time gives all five points, as no filter does.
		assertEquals(5, lines(search).size());
		Robolectric.buildActivity(Main.class).setup();
		// ShowLog opened with only a key_string extra and no m_id also lists all five points at 2
		// km.
		ShowLog log = start(ShowLog.class, new Intent(app, ShowLog.class).putExtra("key_string", "Hello"));
		pick(log, R.id.Spinner01, "2 km");
		assertEquals(5, lines(log).size());
	}

	@Test
	public void noLocationOffersSettingsAndServerDownToastsStatus() {
		ServerRule.login(app);
		// No provider is enabled, so the screen raises a dialog whose positive button opens the
		// location settings.
		Search search = start(Search.class, new Intent(app, Search.class));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(search).getNextStartedActivity().getAction());
		// With no location, only the centre line is drawn.
		assertEquals(1, lines(search).size());

		// With the server stopped, the next search fails: the screen toasts the status "404" and
		// still draws the centre line with the new radius.
		server.server.stop();
		pick(search, R.id.Spinner01, "1 km");
		assertEquals("404", ShadowToast.getTextOfLatestToast());
		assertEquals("Search centre - Radius 1 km.", text(lines(search).get(0)));
	}

	static <T extends Activity> T start(Class<T> c, Intent intent) {
		T activity = Robolectric.buildActivity(c, intent).setup().get();
		// the spinners report their first items, the radius one starts the search
		shadowOf(Looper.getMainLooper()).idle();
		// drawn waits for the first search's answer, so callers see the full list.
		drawn(activity);
		return activity;
	}

	/** Waits for the search centre, which is drawn with the points of sale once their answer is in. */
	static void drawn(Activity activity) {
		// drawn only checks that some centre line exists, so while an earlier centre line is still
		// shown it returns at once; after 5 s it gives up silently and the caller's asserts fail
		// instead.
		ServerRule.await(() -> lines(activity).stream().anyMatch(line -> text(line).startsWith("Search centre")));
	}

	static void locate(Context ctx, String provider, double lat, double lng) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Enables the provider and gives it a last known fix built from lat and lng.
		shadowOf(lm).setProviderEnabled(provider, true);
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		shadowOf(lm).setLastKnownLocation(provider, location);
	}

	static void pick(Activity activity, int spinnerId, String item) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		// Each item whose label matches is selected in turn, so with duplicate labels the last one
		// wins, and no match leaves the selection as it was.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
			}
		}
		// Idling delivers the selection callback; a new radius starts a search, which drawn then
		// waits for.
		shadowOf(Looper.getMainLooper()).idle();
		drawn(activity);
	}

	static GoogleMap map(FragmentActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The map stand-in's lines, one per marker. */
	static List<TextView> lines(Activity activity) {
		// R.id.map is either the ScrollView itself or a group whose first child is; the
		// ScrollView's only child is a LinearLayout holding one TextView per marker.
		View view = activity.findViewById(R.id.map);
		if (!(view instanceof ScrollView)) {
			view = ((ViewGroup) view).getChildAt(0);
		}
		LinearLayout layout = (LinearLayout) ((ScrollView) view).getChildAt(0);
		List<TextView> lines = new ArrayList<TextView>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			lines.add((TextView) layout.getChildAt(i));
		}
		return lines;
	}

	static String text(TextView view) {
		return view.getText().toString();
	}
}
