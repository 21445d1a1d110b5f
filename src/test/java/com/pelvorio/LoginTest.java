/*
 * Logs in through Settings_auth_login, then builds a new account tab, Settings_auth, and checks
 * the stored preferences, the database rows, the visible controls and the dialog. logIn fills the
 * user and password fields and clicks. It requires the login screen to finish, then idles the main
 * looper after building the tab so that pending work has run. rows counts a table's rows, and
 * message reads the latest dialog. One test uses the ServerRule account; the other uses the same
 * user with a wrong password.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltenor.functions.Function;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Logging in with an existing account, then back on the account tab. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule public ServerRule server = new ServerRule();

	static Settings_auth logIn(String user, String password) {
		Settings_auth_login login = Robolectric.buildActivity(Settings_auth_login.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password1)).setText(password);
		login.findViewById(R.id.registration).performClick();
		// The login screen finishes on the click itself, for a wrong password too, as the second
		// test shows.
		assertTrue(login.isFinishing());
		Settings_auth auth = Robolectric.buildActivity(Settings_auth.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return auth;
	}

	static int rows(Context ctx, String table) {
		DB db = new DB(ctx);
		db.open();
		// With every filter argument null, the count covers every row of the table.
		int n = db.getAllData(table, null, null, null, null, null, null).getCount();
		db.close();
		return n;
	}

	static String message() {
		// Requires that a dialog has been shown; with none, getLatestAlertDialog gives null and
		// the call throws.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void existingAccountRegistersTheDeviceAndStoresItsCards() {
		Settings_auth auth = logIn(ServerRule.USER, ServerRule.PASSWORD);
		SharedPreferences data = auth.getSharedPreferences("DATA", Context.MODE_PRIVATE);
		SharedPreferences reg = auth.getSharedPreferences("REG_STATUS", Context.MODE_PRIVATE);
		assertEquals("1", reg.getString("DeviceRegister", ""));
		assertEquals("1", reg.getString("UserRegister", ""));
		assertEquals("1", data.getString("User_id", ""));
		// The tokens are only checked to be longer than one character.
		assertTrue(data.getString("UserToken", "").length() > 1 && data.getString("MobToken", "").length() > 1);
		assertEquals("1", data.getString("get_card", ""));
		// The ServerRule account brings three cards and four gift rows.
		assertEquals(3, rows(auth, "mycards"));
		assertEquals(4, rows(auth, "mygifts"));

		assertEquals(View.VISIBLE, auth.findViewById(R.id.linearLayout1).getVisibility());
		assertEquals(View.VISIBLE, auth.findViewById(R.id.change_pass0).getVisibility());
		assertEquals(View.GONE, auth.findViewById(R.id.login).getVisibility());
		assertTrue(((TextView) auth.findViewById(R.id.auth_registered)).getText().toString().endsWith(ServerRule.USER));
		// startsWith leaves room for further numbered lines after error 1000's text.
		assertTrue(message().startsWith("1. " + new Function(auth).getErrorText("1000")));
	}

	@Test
	public void wrongPasswordLeavesTheDeviceUnregistered() {
		Settings_auth auth = logIn(ServerRule.USER, "wrong-password");
		assertEquals("0", auth.getSharedPreferences("REG_STATUS", Context.MODE_PRIVATE).getString("DeviceRegister", ""));
		// get_card is not "1", so no cards were fetched, and mycards stays empty.
		assertFalse("1".equals(auth.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("get_card", "")));
		assertEquals(0, rows(auth, "mycards"));
		assertTrue(message().startsWith("1. " + new Function(auth).getErrorText("101")));
		// the user is known now, the device is not: only "Log in" is offered
		assertEquals(View.VISIBLE, auth.findViewById(R.id.login).getVisibility());
		assertEquals(View.GONE, auth.findViewById(R.id.registration).getVisibility());
		assertEquals(View.GONE, auth.findViewById(R.id.change_pass0).getVisibility());
	}
}
