/*
 * Follows a Reports row into ShowLog and checks its map search, using the helpers from ReportsTest
 * and SearchTest. The row's m_id of "3" limits every search to that merchant, so a point appears
 * only when one of its points falls inside the radius around the centre. The test widens the
 * radius, switches the map layer, taps a new centre and opens Info from a line, checking the toast
 * Info shows when it starts.
 */
package com.pelvorio;

import static com.pelvorio.SearchTest.lines;
import static com.pelvorio.SearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The log map a Reports row opens. */
@RunWith(RobolectricTestRunner.class)
public class ShowLogTest {

	@Rule
	public ServerRule server = new ServerRule();

	Context app = RuntimeEnvironment.getApplication();

	@Test
	public void rowShowsItsMerchantsPointsAroundLocationAndTappedPoint() {
		Reports reports = ReportsTest.open(app);
		reports.findViewById(R.id.refresh).performClick();
		ServerRule.await(() -> ReportsTest.count(reports).equals(" 4."));
		// Row 0's intent is replayed into ShowLog only after the network fix is set, so the first
		// search already has a location.
		shadowOf((ListView) reports.findViewById(R.id.lvReports)).performItemClick(0);
		SearchTest.locate(app, LocationManager.NETWORK_PROVIDER, 38.7223, -9.1393);
		ShowLog log = SearchTest.start(ShowLog.class, shadowOf(reports).getNextStartedActivity());

		// the row's fixed merchant "3" has no point within 0.5 km of the location
		assertEquals(1, lines(log).size());
		assertEquals("Search centre - Radius 0.5 km.", text(lines(log).get(0)));

		SearchTest.pick(log, R.id.Spinner01, "2 km");
		List<TextView> lines = lines(log);
		assertEquals(2, lines.size());
		// ShowLog's lines lack the merchant-name prefix that Search puts before each point.
		assertEquals("Tagus Kiosk Baixa - Address: Rua Augusta 100", text(lines.get(1)));
		// Green here, while Search shows the same point in red.
		assertEquals(SearchTest.GREEN, lines.get(1).getCurrentTextColor());

		SearchTest.pick(log, R.id.layers_spinner, "Hybrid");
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, SearchTest.map(log).getMapType());

		// The tap lies 0.0173 degrees of latitude, about 1.9 km, south of the fix, and the same
		// point is still found, now after the tap and centre lines.
		log.onMapClick(new LatLng(38.7050, -9.1393));
		// the search waits off the UI thread: only the tapped point shows yet
		assertEquals(1, lines(log).size());
		SearchTest.drawn(log);
		lines = lines(log);
		assertEquals(3, lines.size());
		assertEquals("Tagus Kiosk Baixa - Address: Rua Augusta 100", text(lines.get(2)));
		assertEquals(38.7050, SearchTest.map(log).getCameraPosition().target.latitude, 1e-9);

		lines.get(2).performClick();
		Intent info = shadowOf(log).getNextStartedActivity();
		assertEquals(Info.class.getName(), info.getComponent().getClassName());
		assertEquals("3", info.getStringExtra("m_id"));
		assertEquals("m3-tagus", info.getStringExtra("m_token"));
		// Building Info from that intent shows its toast at start.
		Robolectric.buildActivity(Info.class, info).setup();
		assertEquals("Click Info Window", ShadowToast.getTextOfLatestToast());
	}
}
