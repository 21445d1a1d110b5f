/*
 * Tests the local SQLite store. DB creates four tables (messages, mycards, mygifts, mylogs) in
 * myDB.db, and it upgrades a version-1 file that lacks messages while keeping the old rows.
 * DB_functions picks a card's merchant for the app's GlobalVariables and marks and deletes
 * messages. The card helper stores a Base64 logo built from the merchant id, so the logo bytes
 * read back can be compared with "logo <id>".
 */
package com.pelvorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.pelvorio.functions.GlobalVariables;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store (DB, DB_functions). */
@RunWith(RobolectricTestRunner.class)
public class DbTest {

	Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void createsFourTablesAndListsDecodedCardNumbers() {
		DB db = new DB(ctx);
		db.open();
		assertEquals(Arrays.asList("messages", "mycards", "mygifts", "mylogs"), tables(db));
		// Card numbers are stored Base64-encoded; the test expects getAllLabels to return them
		// decoded and sorted by card name, so Leaf Coffee Card comes first.
		card(db, "12", "Oak Bakery Club", "MjAyNDAwMTMwMDAwMDAwMDQ3MTE=", 0, "1");
		card(db, "11", "Leaf Coffee Card", "TEVBRjAwMDEyMzQ1", 0, "1");
		// ordered by card name
		assertEquals(Arrays.asList("LEAF00012345", "20240013000000004711"), db.getAllLabels());
		db.close();
	}

	@Test
	public void upgradesAVersion1FileByAddingMessages() {
		File file = ctx.getDatabasePath("myDB.db");
		file.getParentFile().mkdirs();
		// An old file is built by hand with three tables and version 1, so opening DB must take
		// its upgrade path.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table mycards (_id integer primary key autoincrement, C_ID integer)");
		old.execSQL("create table mylogs (_id integer primary key autoincrement, POS_NAME text)");
		old.execSQL("create table mygifts (_id integer primary key autoincrement, COMPAGNE_ID integer)");
		// This mylogs row shows that the upgrade keeps data rather than recreating the tables.
		old.execSQL("insert into mylogs (POS_NAME) values ('Leaf Cafe Rossio')");
		old.setVersion(1);
		old.close();
		DB db = new DB(ctx);
		db.open();
		assertEquals(Arrays.asList("messages", "mycards", "mygifts", "mylogs"), tables(db));
		// the old rows stay
		Cursor c = db.getAllData(DB.DB_TABLE_2, null);
		c.moveToFirst();
		// Column 1 is POS_NAME, and the row read is the one inserted into mylogs above.
		assertEquals("Leaf Cafe Rossio", c.getString(1));
		c.close();
		db.close();
	}

	@Test
	public void merchantDataIsThatOfTheMostUsedPublishedCard() {
		DB db = new DB(ctx);
		db.open();
		card(db, "11", "Leaf Coffee Card", "TEVBRjAwMDEyMzQ1", 2, "1");
		card(db, "12", "Harbour Reader Card", "SEItNzctMjAyNA==", 5, "1");
		// Oak has the most uses (9) but publication "0", so merchant 12 with 5 uses wins over 11
		// with 2.
		card(db, "13", "Oak Bakery Club", "MjAyNDAwMTMwMDAwMDAwMDQ3MTE=", 9, "0");
		db.close();
		new DB_functions(ctx).getMerchantData();
		GlobalVariables app = (GlobalVariables) ctx.getApplicationContext();
		assertEquals("12", app.getMerchantId());
		// The merchant image is the decoded logo of the chosen card.
		assertArrayEquals("logo 12".getBytes(), app.getMerchantImage());
	}

	@Test
	public void messagesAreMarkedReadAndDeleted() {
		DB db = new DB(ctx);
		db.open();
		message(db, "11", "9101");
		message(db, "11", "9102");
		message(db, "12", "9103");
		db.close();
		DB_functions f = new DB_functions(ctx);
		// updateMsg sets STATUS 1 on merchant 11's messages; deleteMsg("2") removes the second
		// stored message, 9102; and deleteAllMsg removes merchant 11's remaining message.
		f.updateMsg("11");
		assertEquals(Arrays.asList("9101:1", "9102:1", "9103:0"), messages());
		f.deleteMsg("2");
		assertEquals(Arrays.asList("9101:1", "9103:0"), messages());
		f.deleteAllMsg("11");
		assertEquals(Arrays.asList("9103:0"), messages());
	}

	private void card(DB db, String merchantId, String name, String number, int usedTimes, String publication) {
		String logo = Base64.encodeToString(("logo " + merchantId).getBytes(), Base64.DEFAULT);
		db.insert_table_1("1", "1", merchantId, number, "1", name, "", logo, "png", "Merchant " + merchantId, "", logo, "png",
				"m" + merchantId, "10", "m" + merchantId, "2030-12-31", "0", usedTimes, "", publication);
	}

	private void message(DB db, String merchantId, String notifId) {
		db.insert_table_4("1", merchantId, "", "m" + merchantId, "", "", "0", "text " + notifId, notifId, "0");
	}

	// NOTIF_ID:STATUS of each stored message
	private List<String> messages() {
		DB db = new DB(ctx);
		db.open();
		Cursor c = db.getAllData(DB.DB_TABLE_4, "_id");
		List<String> l = new ArrayList<String>();
		while (c.moveToNext()) {
			l.add(c.getString(c.getColumnIndex("NOTIF_ID")) + ":" + c.getString(c.getColumnIndex("STATUS")));
		}
		c.close();
		db.close();
		return l;
	}

	private static List<String> tables(DB db) {
		// SQLite's own tables and Android's android_metadata are excluded, so only the app's
		// tables are listed, sorted by name.
		Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite%' and name != 'android_metadata' order by name");
		List<String> l = new ArrayList<String>();
		while (c.moveToNext()) {
			l.add(c.getString(0));
		}
		c.close();
		return l;
	}
}
