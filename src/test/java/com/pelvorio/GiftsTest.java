/*
 * Drives the Gifts activity, as a card's gift icon opens it, under Robolectric, while a ServerRule
 * answers the app's requests. Each test logs in through CardsTest.login, opens the card's page,
 * and then compares the coupon grid, flattened by grid into one string, before and after a scan or
 * a refresh. scan clicks the scan button, answers the pending request with a RESULT_OK intent that
 * carries SCAN_RESULT, and waits for the grid to be drawn again. dialog reads the latest alert
 * message, so each test checks the numbered message that the app shows for an added coupon, a sync
 * or a refusal.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Crypto;
import com.jaltenor.functions.Function;
import com.pelvorio.functions.Functions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A card's campaign and its coupons, as the card's gift icon opens them. */
@RunWith(RobolectricTestRunner.class)
public class GiftsTest {

	@Rule public ServerRule server = new ServerRule();

	/**
	 * The intent is a tap on ImageView02 of the given card's page; setup() takes the activity
	 * through create, start and resume before the tests read its views.
	 */
	static Gifts open(int cardId) {
		return Robolectric.buildActivity(Gifts.class, CardsTest.tap(cardId, R.id.ImageView02)).setup().get();
	}

	/** The coupon grid row by row: "*" a coupon held, else the cell's number. */
	static String grid(Gifts gifts) {
		TableLayout table = (TableLayout) gifts.findViewById(R.id.tableLayout_5);
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				String text = ((TextView) row.getChildAt(c)).getText().toString();
				// A held coupon's cell has empty text, so a row with cells "", "", "", "4", "5"
				// appends "* * * 4 5 " and then "| ".
				s.append(text.length() == 0 ? "*" : text).append(' ');
			}
			s.append("| ");
		}
		// trim only drops the final space, so two rows end in "|", as in "* * * 4 5 | 6 7 8 9 10
		// |"; a table with no rows gives "", which is the condition the await calls wait to leave.
		return s.toString().trim();
	}

	/** Answers the scanner's request with the text of a scanned QR code; gives the grid right after. */
	static String scan(Gifts gifts, String text) {
		// The click has to come first, so that the activity has a started-for-result request the
		// shadow can answer.
		gifts.findViewById(R.id.select_card).performClick();
		ShadowActivity.IntentForResult request = shadowOf(gifts).getNextStartedActivityForResult();
		shadowOf(gifts).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		// The grid is read before the wait, so a caller can see that the answer is not drawn yet;
		// the first test expects "" here.
		String before = grid(gifts);
		ServerRule.await(() -> grid(gifts).length() > 0);
		return before;
	}

	/**
	 * The QR text is the campaign token AES-encoded with ConnConstants.FIXED_KEY; the tests use it
	 * as a merchant's code, and Crypto is built with null.
	 */
	static String qr(String campaignToken) throws Exception {
		return new Crypto(null).AES_Encode(campaignToken, ConnConstants.FIXED_KEY);
	}

	/**
	 * Returns null when no alert dialog has been shown in this test.
	 */
	static String dialog() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void scannedMerchantQrAddsACoupon() throws Exception {
		Context ctx = CardsTest.login();
		Gifts gifts = open(101);
		assertEquals("Tenth coffee free", ((TextView) gifts.findViewById(R.id.promo_name)).getText().toString());
		assertEquals("Collect ten stamps, the tenth coffee is on us",
				((TextView) gifts.findViewById(R.id.Gift_description)).getText().toString());
		// Only the length of date_till is checked, ten characters, not its value.
		assertEquals(10, ((TextView) gifts.findViewById(R.id.date_till)).getText().length());
		assertEquals("* * * 4 5 | 6 7 8 9 10 |", grid(gifts));

		// the registration waits off the UI thread
		assertEquals("", scan(gifts, qr("cmp301-leaf")));
		// The fourth cell is now held, so three held coupons became four after one scan.
		assertEquals("* * * * 5 | 6 7 8 9 10 |", grid(gifts));
		assertEquals("1. " + ctx.getString(R.string.Get_coupon), dialog());
	}

	@Test
	public void refreshTakesTheServersCouponCount() {
		Context ctx = CardsTest.login();
		// this device has not heard of the coupons collected so far
		DB db = new DB(ctx);
		db.open();
		ContentValues cv = new ContentValues();
		// HAVE_COUPONS is set to 0 for campaign 301, so the grid opens with all ten numbers and
		// the refresh must bring back the server's three.
		cv.put("HAVE_COUPONS", 0);
		db.rawUpdate("mygifts", cv, "COMPAGNE_ID = ?", new String[] { "301" });
		db.close();
		Gifts gifts = open(101);
		assertEquals("1 2 3 4 5 | 6 7 8 9 10 |", grid(gifts));

		gifts.findViewById(R.id.refresh).performClick();
		// the download waits off the UI thread
		assertEquals("", grid(gifts));
		ServerRule.await(() -> grid(gifts).length() > 0);
		assertEquals("* * * 4 5 | 6 7 8 9 10 |", grid(gifts));
		assertEquals("1. " + ctx.getString(R.string.msg_synchroniose), dialog());
	}

	@Test
	public void refreshTappedAgainBeforeTheAnswerDrawsTheGridOnce() {
		CardsTest.login();
		Gifts gifts = open(101);
		ServerRule.touch(gifts.findViewById(R.id.refresh));
		// Refresh takes no tap while the answer is awaited
		assertFalse(gifts.findViewById(R.id.refresh).isEnabled());
		// The second tap lands while the button is disabled; the grid still shows three held
		// coupons once, and the button is enabled again after the answer.
		ServerRule.touch(gifts.findViewById(R.id.refresh));
		ServerRule.await(() -> grid(gifts).length() > 0);
		assertEquals("* * * 4 5 | 6 7 8 9 10 |", grid(gifts));
		assertTrue(gifts.findViewById(R.id.refresh).isEnabled());
	}

	@Test
	public void withoutASessionNothingIsAsked() throws Exception {
		Context ctx = CardsTest.login();
		Gifts gifts = open(101);
		// the server refuses the session
		Functions.saveData(ctx, "DATA", "password", "wrong");
		// The expected text is error 101's text from Function, with the "1. " numbering the dialog
		// adds.
		String refused = "1. " + new Function(ctx).getErrorText("101");
		gifts.findViewById(R.id.refresh).performClick();
		ServerRule.await(() -> grid(gifts).length() > 0);
		assertEquals(refused, dialog());
		// After the refusal, a scan shows the same refusal and leaves the grid at three.
		scan(gifts, qr("cmp301-leaf"));
		assertEquals(refused, dialog());
		assertEquals("* * * 4 5 | 6 7 8 9 10 |", grid(gifts));
	}

	@Test
	public void qrOfAnotherMerchantOrUnreadableRegistersNothing() throws Exception {
		CardsTest.login();
		Gifts gifts = open(101);
		// cmp304-oak is the campaign of card 103, as the last test uses it, so it does not count
		// for card 101.
		scan(gifts, qr("cmp304-oak"));
		scan(gifts, "not a merchant code");
		assertEquals("* * * 4 5 | 6 7 8 9 10 |", grid(gifts));
		assertNull(dialog());
		// nor on the server
		gifts.findViewById(R.id.refresh).performClick();
		ServerRule.await(() -> grid(gifts).length() > 0);
		assertEquals("* * * 4 5 | 6 7 8 9 10 |", grid(gifts));
	}

	@Test
	public void lastCouponFillsTheCardAndTheLimitHolds() throws Exception {
		CardsTest.login();
		// Card 103's campaign has five cells, and four of them are held.
		Gifts gifts = open(103);
		assertEquals("* * * * 5 |", grid(gifts));
		scan(gifts, qr("cmp304-oak"));
		assertEquals("* * * * * |", grid(gifts));
		// A second scan when all five are held leaves the grid full, with no sixth cell.
		scan(gifts, qr("cmp304-oak"));
		assertEquals("* * * * * |", grid(gifts));
	}
}
