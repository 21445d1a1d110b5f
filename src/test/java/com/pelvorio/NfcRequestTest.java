/*
 * Opens NfcRequest from a card's select_card tap and checks three things: the barcode on screen,
 * which ZXing reads back as a till would; the NDEF message prepared for NFC; and the USED_TIMES
 * counter in mycards. nfcDevice adds the NFC system feature and switches the adapter on or off,
 * whereas a plain login leaves the device without NFC. With NFC hardware, each resume counts one
 * showing, whether NFC is on or off. Without it, the nfc_not_enabled dialog appears and nothing is
 * counted.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** A card shown at the till, as the card's "show card" tap opens it. */
@RunWith(RobolectricTestRunner.class)
public class NfcRequestTest {

	@Rule public ServerRule server = new ServerRule();

	/** A device with NFC hardware, switched on or off. */
	static Context nfcDevice(boolean on) {
		Context ctx = CardsTest.login();
		// The feature is declared before the adapter is fetched, so that there is an adapter for
		// the shadow to switch.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(on);
		return ctx;
	}

	static int usedTimes(Context ctx, String cardId) {
		DB db = new DB(ctx);
		db.open();
		Cursor c = db.getAllData("mycards", null, "CARD_ID = ?", new String[] { cardId }, null, null, null);
		c.moveToFirst();
		// The column is looked up by name, not by position.
		int n = c.getInt(c.getColumnIndex("USED_TIMES"));
		db.close();
		return n;
	}

	/** What a till's scanner reads from the barcode on screen. */
	static Result scan(NfcRequest activity) throws Exception {
		Bitmap b = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.bar_code_view)).getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// The pixels go through a hybrid binarizer; decode throws when it finds no code, which
		// fails the test.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))));
	}

	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void cardShownAtTheTillCountsEachShowing() throws Exception {
		Context ctx = nfcDevice(true);
		Intent intent = CardsTest.tap(103, R.id.select_card);
		ActivityController<NfcRequest> controller = Robolectric.buildActivity(NfcRequest.class, intent).setup();
		NfcRequest nfc = controller.get();

		assertEquals("4711", ((TextView) nfc.findViewById(R.id.tw1)).getText().toString());
		Result code = scan(nfc);
		assertEquals("CODE_128", code.getBarcodeFormat().name());
		assertEquals("4711", code.getText());
		// The message is read by reflection from mNdefMessage, and its first record's payload is
		// compared as ASCII text.
		NdefMessage ndef = ReflectionHelpers.getField(nfc, "mNdefMessage");
		assertEquals("20240013000000004711", new String(ndef.getRecords()[0].getPayload(), "US-ASCII"));
		assertNull(dialog());
		assertEquals(1, usedTimes(ctx, "103"));

		// A pause and a resume count a second showing, from 1 to 2.
		controller.pause().resume();
		assertEquals(2, usedTimes(ctx, "103"));
		// the most used card now comes first
		assertEquals("OakBakery", CardsTest.open(null).getActionBar().getTabAt(0).getText());
	}

	@Test
	public void withoutNfcTheNumberIsShownAndNotCounted() throws Exception {
		// A plain login gives no NFC feature, so this is the no-hardware case.
		Context ctx = CardsTest.login();
		NfcRequest nfc = Robolectric.buildActivity(NfcRequest.class, CardsTest.tap(102, R.id.select_card)).setup().get();
		// EAN-13 refuses "HB-77-2024": the number falls back to a QR code
		Result code = scan(nfc);
		assertEquals("QR_CODE", code.getBarcodeFormat().name());
		assertEquals("HB-77-2024", code.getText());
		assertEquals("1. " + ctx.getString(R.string.nfc_not_enabled), dialog());
		assertEquals(0, usedTimes(ctx, "102"));
	}

	@Test
	public void nfcSwitchedOffStillCountsAndWarns() throws Exception {
		Context ctx = nfcDevice(false);
		NfcRequest nfc = Robolectric.buildActivity(NfcRequest.class, CardsTest.tap(101, R.id.select_card)).setup().get();
		// bar_code_type "0": QR
		Result code = scan(nfc);
		assertEquals("QR_CODE", code.getBarcodeFormat().name());
		assertEquals("LEAF00012345", code.getText());
		assertEquals("1. " + ctx.getString(R.string.nfc_not_enabled), dialog());
		// NFC is present but switched off: the showing is still counted once, and the dialog warns
		// as well.
		assertEquals(1, usedTimes(ctx, "101"));
	}
}
