/*
 * Exercises the Reports screen, reached from Main's button3, against the per-test stub server.
 * Refresh downloads visits on a background thread, so the tests poll with ServerRule.await until
 * the ReportsCount text reaches the expected total, and rows are read as maps through their "text"
 * key. The cases cover the first download with a row opening ShowLog, a second Refresh that adds
 * only a visit logged after the first download, a second tap while the answer is awaited, and a
 * tap with no active network.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenor.CardActivate;
import com.jaltenor.functions.Function;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The visit logs, their Refresh and a row's log map. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	@Rule
	public ServerRule server = new ServerRule();

	Context app = RuntimeEnvironment.getApplication();

	@Test
	public void refreshListsVisitsAndRowOpensLogMap() {
		Reports reports = open(app);
		// Nothing is downloaded yet, so the count shows zero in its " n." form.
		assertEquals(" 0.", count(reports));

		reports.findViewById(R.id.refresh).performClick();
		// the download waits off the UI thread
		assertEquals(" 0.", count(reports));
		// await idles the main looper every 20 ms for up to 5 s and returns without failing, so
		// the asserts after it are what catch a count that never reaches four.
		ServerRule.await(() -> count(reports).equals(" 4."));
		assertEquals(app.getString(R.string.msg_synchroniose), ShadowToast.getTextOfLatestToast());
		assertEquals(" 4.", count(reports));
		assertEquals("Harbour Reader Card / Harbour Books Campo", row(reports, 0));
		assertEquals("Leaf Coffee Card / Leaf Cafe Rossio", row(reports, 3));

		ListView list = (ListView) reports.findViewById(R.id.lvReports);
		// Row 1 opens ShowLog with that visit's m_id, here "3".
		shadowOf(list).performItemClick(1);
		Intent log = shadowOf(reports).getNextStartedActivity();
		assertEquals(ShowLog.class.getName(), log.getComponent().getClassName());
		assertEquals("3", log.getStringExtra("m_id"));
	}

	@Test
	public void refreshFetchesOnlyVisitsNewerThanTheNewest() throws Exception {
		Reports reports = open(app);
		reports.findViewById(R.id.refresh).performClick();
		ServerRule.await(() -> count(reports).equals(" 4."));
		// a visit logged on the server after the first download
		new CardActivate(app).execute("201", "LEAF00012345").get();

		reports.findViewById(R.id.refresh).performClick();
		// One visit was added, so the total is five with no visit listed twice, and the new visit
		// is listed first.
		ServerRule.await(() -> count(reports).equals(" 5."));
		assertEquals(" 5.", count(reports));
		assertEquals("Leaf Coffee Card / Leaf Cafe Rossio", row(reports, 0));
	}

	@Test
	public void refreshTappedAgainBeforeTheAnswerListsEachVisitOnce() {
		Reports reports = open(app);
		// touch sends real down and up events, which a disabled view ignores; performClick would
		// run the click even on a disabled button.
		ServerRule.touch(reports.findViewById(R.id.refresh));
		// Refresh takes no tap while the answer is awaited
		assertFalse(reports.findViewById(R.id.refresh).isEnabled());
		// This tap lands while Refresh is disabled, so only one download runs.
		ServerRule.touch(reports.findViewById(R.id.refresh));
		ServerRule.await(() -> count(reports).equals(" 4."));
		assertEquals(" 4.", count(reports));
		// The ListView holds exactly as many rows as the label counts, so no visit was listed
		// twice.
		assertEquals(4, ((ListView) reports.findViewById(R.id.lvReports)).getCount());
		// Refresh takes taps again once the answer has been handled.
		assertTrue(reports.findViewById(R.id.refresh).isEnabled());
	}

	@Test
	public void refreshOfflineToastsAndKeepsTheList() {
		Reports reports = open(app);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Refresh gets no server answer and toasts the text Function gives
		// for "500".
		shadowOf(cm).setActiveNetworkInfo(null);
		reports.findViewById(R.id.refresh).performClick();
		ServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(new Function(app).getErrorText("500"), ShadowToast.getTextOfLatestToast());
		// The list stays empty, as it was before the tap.
		assertEquals(" 0.", count(reports));
	}

	/** Logs in and opens Reports from the home screen's button. */
	static Reports open(Context app) {
		// Logs in first, then builds Reports from the very intent Main started, so any extras Main
		// adds reach the screen.
		ServerRule.login(app);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.button3).performClick();
		return Robolectric.buildActivity(Reports.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static String count(Reports reports) {
		return ((TextView) reports.findViewById(R.id.ReportsCount)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static String row(Reports reports, int position) {
		ListView list = (ListView) reports.findViewById(R.id.lvReports);
		// Each list item is a map, and its "text" entry holds the line the row shows.
		return (String) ((Map<String, Object>) list.getItemAtPosition(position)).get("text");
	}
}
