/*
 * Stores the ServerRule account's notifications with GetNotification, then opens Messages either
 * for one merchant or, with m_id "0", for every merchant. It checks the listed texts, the two
 * context-menu actions and the rows left in the messages table. shown idles the main looper so
 * that the ListView is laid out before its rows are read. stored lists NOTIF_ID:STATUS in id
 * order, and contextMenu gives Messages a menu item whose menu info points at one row, as a long
 * press would.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorio.functions.GetNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The messages the background service stored, as a card's messages row opens them. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Rule public ServerRule server = new ServerRule();

	static Context loginWithMessages() {
		Context ctx = CardsTest.login();
		// GetData runs directly on the test thread, so the rows are stored before any activity
		// opens.
		new GetNotification(ctx).GetData("0", "en");
		return ctx;
	}

	/** The texts shown, top to bottom (newest first: rows stored in one second keep no fixed order). */
	static List<String> shown(Messages messages) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) messages.findViewById(R.id.messReports);
		List<String> texts = new ArrayList<String>();
		// Only the laid-out child views are read, which is why the looper is idled first.
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.msValue2)).getText().toString());
		return texts;
	}

	/** NOTIF_ID:STATUS of the stored messages. */
	static String stored(Context ctx) {
		DB db = new DB(ctx);
		db.open();
		Cursor c = db.getAllData("messages", null, null, null, null, null, "NOTIF_ID");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) s.append(c.getString(9)).append(':').append(c.getString(10)).append(' ');
		db.close();
		return s.toString().trim();
	}

	static void contextMenu(Messages messages, int itemId, int position) {
		ListView list = (ListView) messages.findViewById(R.id.messReports);
		// The info carries the row's view, its position and an id of 0.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, 0);
		// getMenuInfo is overridden, so the activity reads this row's info.
		messages.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	@Test
	public void merchantsMessagesAreReadAndDeleted() {
		Context ctx = loginWithMessages();
		Messages messages = Robolectric.buildActivity(Messages.class, CardsTest.tap(101, R.id.message_layout)).setup().get();
		List<String> texts = shown(messages);
		assertEquals(new HashSet<String>(Arrays.asList("Three new offers are waiting at Leaf Cafe.",
				"Double stamps on every coffee this weekend.")), new HashSet<String>(texts));
		// Opening the list marked merchant 101's messages 9101 and 9102 with status 1; the other
		// two stay 0.
		assertEquals("9101:1 9102:1 9103:0 9104:0", stored(ctx));
		// The card page's message count is now empty.
		assertEquals("", CardsTest.text(CardsTest.page(CardsTest.open(null), 101), R.id.msgTextView1));

		// Item 1 on row 0 removes the first shown message, which leaves only the second.
		contextMenu(messages, 1, 0);
		assertEquals(texts.subList(1, 2), shown(messages));
		// Item 2 finishes the activity, and neither of merchant 101's messages is stored
		// afterwards.
		contextMenu(messages, 2, 0);
		assertTrue(messages.isFinishing());
		assertEquals("9103:0 9104:0", stored(ctx));
	}

	@Test
	public void zeroListsTheType3MessagesOfAllMerchants() {
		Context ctx = loginWithMessages();
		// as the type-3 notification opens it
		Intent intent = new Intent(ctx, Messages.class).putExtra("m_id", "0").putExtra("logo", "");
		Messages messages = Robolectric.buildActivity(Messages.class, intent).setup().get();
		// Only the type-3 message is listed, not the messages of merchant 101.
		assertEquals(Arrays.asList("Your Oak Bakery Club card is ready: show it at any Oak Bakery to activate it."), shown(messages));
	}
}
