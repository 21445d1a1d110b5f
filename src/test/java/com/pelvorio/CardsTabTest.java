/*
 * Tests Settings_main, the cards tab: its CardCount label and its list lvSimple, whose rows are
 * maps with "value" and "text" keys. Pressing registration synchronizes cards from the stub server
 * when logged in, and shows message_100 in a dialog otherwise. The label counts every stored card,
 * while the list leaves out a card whose PUBLICATION is 0.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorio.functions.GlobalVariables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cards tab, Settings_main. */
@RunWith(RobolectricTestRunner.class)
public class CardsTabTest {

	@Rule
	public ServerRule server = new ServerRule();

	Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * The counter reads " N.", for example " 3.".
	 */
	private static String count(Activity a) {
		return ((TextView) a.findViewById(R.id.CardCount)).getText().toString();
	}

	/**
	 * Joins each row's card number ("value") and name ("text") with a space.
	 */
	private static List<String> rows(Activity a) {
		ListAdapter ad = ((ListView) a.findViewById(R.id.lvSimple)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++) {
			Map<?, ?> m = (Map<?, ?>) ad.getItem(i);
			rows.add(m.get("value") + " " + m.get("text"));
		}
		return rows;
	}

	@Test
	public void listsCardsAndSynchronizes() {
		ServerRule.login(ctx);
		((GlobalVariables) ctx).clearSystemErrors();
		DB db = new DB(ctx);
		db.open();
		// Emptying mycards makes the counter start at " 0." whatever earlier tests stored.
		db.delete("mycards");
		db.close();
		Activity a = Robolectric.buildActivity(Settings_main.class).setup().get();
		assertEquals(" 0.", count(a));

		// Synchronizes with the stub server, which gives the demo account three cards.
		a.findViewById(R.id.registration).performClick();
		assertEquals(" 3.", count(a));
		List<String> rows = rows(a);
		assertEquals(3, rows.size());
		assertEquals(true, rows.contains("LEAF00012345 Leaf Coffee Card"));
		assertEquals(true, rows.contains("4711 Oak Bakery Club"));

		// the count takes every card, the list only the published ones
		ContentValues cv = new ContentValues();
		cv.put("PUBLICATION", 0);
		db = new DB(ctx);
		db.open();
		// Unpublishes card 5002, the Harbour card as the assertion below implies; a new activity
		// is built to read the changed table.
		db.rawUpdate("mycards", cv, "C_ID = ?", new String[] { "5002" });
		db.close();
		a = Robolectric.buildActivity(Settings_main.class).setup().get();
		assertEquals(" 3.", count(a));
		assertEquals(false, rows(a).contains("HB-77-2024 Harbour Reader Card"));
		assertEquals(2, rows(a).size());
	}

	@Test
	public void unregisteredSynchronizeShowsMessage100() {
		// Without login, synchronizing shows message_100 as entry "1." and stores no card.
		Activity a = Robolectric.buildActivity(Settings_main.class).setup().get();
		a.findViewById(R.id.registration).performClick();
		assertEquals("1. " + ctx.getString(com.garmeren.R.string.message_100),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(" 0.", count(a));
	}
}
