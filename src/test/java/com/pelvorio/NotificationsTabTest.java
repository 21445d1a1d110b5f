/*
 * Drives the Settings_notification screen under Robolectric against the stub server that
 * ServerRule starts for each test. Before each test the account is logged in, a session id is set
 * and GetNotification fetches the server's messages into the local messages table. The tests then
 * open the screen, read its ListView rows and check the stored rows through status. One test
 * checks that the single type-3 message is shown unread and is then stored as read, while the
 * other rows stay as they were. The other adds two more type-3 rows and removes them through the
 * long-press menu.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenor.functions.Function;
import com.pelvorio.functions.GetNotification;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The notifications tab, Settings_notification, over the messages the service stores. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTabTest {

	/**
	 * A fresh stub server for each test, so fetchMessages stores the same starting rows every
	 * time.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void fetchMessages() {
		ServerRule.login(ctx);
		// Sets the session id the fetch sends, since ServerRule resets ConnConstants.sso_id to "0"
		// before each test.
		new Function(ctx).SSO_ID("2", 0);
		new GetNotification(ctx).GetData("0", "en");
	}

	private static ListView list(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.messReports1);
		// Runs what the activity posted to the main looper, so the adapter's rows are laid out
		// before the caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return lv;
	}

	private String status(String where) {
		DB db = new DB(ctx);
		db.open();
		// Rows come in TIME order, and column 10 of each is joined, so three matching rows read as
		// a three-character string such as "000", and no match gives "".
		Cursor c = db.getAllData("messages", null, where, null, null, null, "TIME");
		String s = "";
		while (c.moveToNext()) s += c.getString(10);
		c.close();
		db.close();
		return s;
	}

	/**
	 * getChildAt counts only laid-out children, so the row must be on screen; menuItem is the
	 * index in the latest alert dialog's list, and idling lets the list refresh before the caller
	 * counts it.
	 */
	private static void longPress(ListView lv, int row, int menuItem) {
		lv.getChildAt(row).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsNoticesAndMarksThemRead() {
		Activity a = Robolectric.buildActivity(Settings_notification.class).setup().get();
		ListView lv = list(a);
		assertEquals(1, lv.getAdapter().getCount());
		// shown unread (red strip), then marked read in the table
		assertEquals(Color.parseColor("#ef3434"),
				((ColorDrawable) lv.getChildAt(0).findViewById(R.id.msStatus11).getBackground()).getColor());
		assertEquals("Your Oak Bakery Club card is ready: show it at any Oak Bakery to activate it.",
				((TextView) lv.getChildAt(0).findViewById(R.id.msValue12)).getText().toString());
		// Only the one type-3 row reads "1", and the three rows of other types keep "0".
		assertEquals("1", status("MSG_TYPE = 3"));
		assertEquals("000", status("MSG_TYPE != 3"));
	}

	@Test
	public void contextMenuDeletesOneOrAll() {
		DB db = new DB(ctx);
		db.open();
		// Two more type-3 rows, with NOTIF_IDs 9200 and 9201, join the fetched one, so the list
		// shows three entries.
		db.insert_table_4("3", "0", "", "", "", "", "1", "U2Vjb25kIG5vdGljZQ==", "9200", "0");
		db.insert_table_4("3", "0", "", "", "", "", "2", "VGhpcmQgbm90aWNl", "9201", "0");
		db.close();
		ListView lv = list(Robolectric.buildActivity(Settings_notification.class).setup().get());
		assertEquals(3, lv.getAdapter().getCount());
		longPress(lv, 2, 0);   // "Delete" on the oldest
		assertEquals(2, lv.getAdapter().getCount());
		// The row at position 2 held NOTIF_ID 9200, and it is gone from the table as well as from
		// the list.
		assertEquals("", status("NOTIF_ID = 9200"));
		longPress(lv, 0, 1);   // "Delete all"
		assertEquals(0, lv.getAdapter().getCount());
		// Delete all empties only the type-3 rows; the three other rows remain, each still "0".
		assertEquals("", status("MSG_TYPE = 3"));
		assertEquals("000", status("MSG_TYPE != 3"));
	}
}
