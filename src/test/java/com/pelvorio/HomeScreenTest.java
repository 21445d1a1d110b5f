/*
 * Tests the home screen Main for a registered user and for a fresh install. Each test prepares the
 * shared preferences, the mycards rows or an install referrer before it builds Main, because the
 * effects it checks appear right after setup. At start, Main picks a merchant id and logo for
 * GlobalVariables: the referrer's merchant wins, and without one the card with the most USED_TIMES
 * decides. Main then starts Cards, or Settings together with MPService. next() takes the started
 * intents one at a time, so each assertion uses up one start.
 */
package com.pelvorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;

import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;
import com.pelvorio.functions.MPService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home screen Main. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Rule public ServerRule server = new ServerRule();

	/** Class name of the next activity a started, or null. */
	static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, so successive calls see successive
		// starts, and null once none are left.
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void registeredUserGetsCardsAtStartAndTheMerchantLogo() {
		Application app = RuntimeEnvironment.getApplication();
		ServerRule.login(app);
		// With SystemStartValue "1" and NotificationStartValue "0", the start goes to Cards and no
		// service is started.
		Functions.saveData(app, "DATA", "SystemStartValue", "1");
		Functions.saveData(app, "DATA", "NotificationStartValue", "0");
		// the most used card's merchant gives the logo
		DB db = new DB(app);
		db.open();
		ContentValues used = new ContentValues();
		// Card 5002 gets five uses, which makes it the most used card, so its merchant 12 becomes
		// the merchant id.
		used.put("USED_TIMES", 5);
		db.rawUpdate("mycards", used, "C_ID = ?", new String[] { "5002" });
		db.close();
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertEquals(Cards.class.getName(), next(main));
		assertNull(shadowOf(app).getNextStartedService());
		GlobalVariables vars = (GlobalVariables) app;
		assertEquals("12", vars.getMerchantId());
		// The logo is only checked to be non-empty.
		assertTrue(vars.getMerchantImage().length > 0);

		main.findViewById(R.id.button17).performClick();
		assertEquals(Cards.class.getName(), next(main));
		main.findViewById(R.id.button2).performClick();
		assertEquals(Search.class.getName(), next(main));
		main.findViewById(R.id.button3).performClick();
		assertEquals(Reports.class.getName(), next(main));

		// the account's cards cleared (as a new log-in does): Cards and Reports only say so
		Functions.saveData(app, "DATA", "get_card", "");
		main.findViewById(R.id.button17).performClick();
		main.findViewById(R.id.button3).performClick();
		assertNull(next(main));
		assertEquals(main.getString(R.string.no_cards_found), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void installReferrerPicksItsMerchantOverTheMostUsedCard() {
		Application app = RuntimeEnvironment.getApplication();
		ServerRule.login(app);
		DB db = new DB(app);
		db.open();
		ContentValues used = new ContentValues();
		used.put("USED_TIMES", 5);
		// Card 5002 is the most used again, so merchant 11 winning shows that the referrer takes
		// precedence over usage.
		db.rawUpdate("mycards", used, "C_ID = ?", new String[] { "5002" });
		Cursor leaf = db.getAllData("mycards", null, "MERCHANT_ID = 11", null, null, null, null);
		leaf.moveToFirst();
		// The expected logo is column 12 of merchant 11's row, Base64-decoded without padding; it
		// is compared byte for byte below.
		byte[] logo = Base64.decode(leaf.getString(12), Base64.NO_PADDING);
		db.close();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "m11-leaf"));
		// The idle lets the referrer receiver run before Main is built.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildActivity(Main.class).setup();

		GlobalVariables vars = (GlobalVariables) app;
		assertEquals("11", vars.getMerchantId());
		assertArrayEquals(logo, vars.getMerchantImage());
	}

	@Test
	public void freshInstallOpensSettingsAndStartsTheService() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertEquals(Settings.class.getName(), next(main));
		assertEquals(MPService.class.getName(),
				shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
		// With no login, each of the four buttons starts Settings again: four clicks, four
		// Settings starts.
		main.findViewById(R.id.button17).performClick();
		main.findViewById(R.id.button2).performClick();
		main.findViewById(R.id.button3).performClick();
		main.findViewById(R.id.button4).performClick();
		for (int i = 0; i < 4; i++)
			assertEquals(Settings.class.getName(), next(main));
	}
}
