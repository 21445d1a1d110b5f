/*
 * Calls GetNotification.GetData straight against the stub server and counts rows of the local
 * messages table with a where clause. The first test fetches twice and checks that rows are
 * matched by NOTIF_ID rather than added again, and that the second fetch sets merchant 11's rows
 * back to unread. The second checks that an unknown session id yields no rows and resets sso_id to
 * "0", and that a missing network also yields none.
 */
package com.pelvorio.functions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Function;
import com.pelvorio.DB;
import com.pelvorio.DB_functions;
import com.pelvorio.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The fetch MPService's polls rest on: stored rows are updated by NOTIF_ID, and a session the
 * server no longer knows (302) or no network gives no rows.
 */
@RunWith(RobolectricTestRunner.class)
public class GetNotificationTest {

	@Rule public ServerRule server = new ServerRule();

	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aRepeatedRowUpdatesItsMessageAndMarksItUnread() {
		ServerRule.login(app);
		assertEquals(4, new GetNotification(app).GetData("0", "en").size());
		// updateMsg marks merchant 11's rows read, so none of them keeps STATUS 0.
		new DB_functions(app).updateMsg("11");
		assertEquals(0, count("STATUS = ? and MERCHANT_ID = ?", "0", "11"));

		assertEquals(4, new GetNotification(app).GetData("0", "en").size());
		// Still four rows: the repeated NOTIF_IDs are updated in place.
		assertEquals(4, count(null));
		assertEquals(2, count("STATUS = ? and MERCHANT_ID = ?", "0", "11"));
	}

	@Test
	public void anUnknownSessionOrNoNetworkGivesNoRows() {
		ServerRule.login(app);
		ConnConstants.sso_id = "expired";
		assertEquals(0, new GetNotification(app).GetData("0", "en").size());
		assertEquals("0", ConnConstants.sso_id);

		// A valid session id is restored before the network is cut, so the second empty result
		// comes from the network check alone.
		new Function(app).SSO_ID("2", 0);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(0, new GetNotification(app).GetData("0", "en").size());
		// Neither failed fetch stored anything.
		assertEquals(0, count(null));
	}

	int count(String where, String... args) {
		DB db = new DB(app);
		db.open();
		// Selection args go only with a where clause; with null the whole table is counted.
		Cursor c = db.getAllData("messages", null, where, where == null ? null : args, null, null, null);
		int n = c.getCount();
		db.close();
		return n;
	}
}
