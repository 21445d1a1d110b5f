/*
 * Submits the Settings_auth_new_user form, which is built fresh before each test. It then checks
 * the stored account state, the error on a bad field, or the server's refusals listed in a dialog.
 * fill writes all five fields. save clicks submit and idles the main looper, which is enough for
 * the checks made on the device; answers from the server still need ServerRule.await.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A new user through the registration form. */
@RunWith(RobolectricTestRunner.class)
public class NewUserTest {

	@Rule public ServerRule server = new ServerRule();

	Settings_auth_new_user form;

	@Before
	public void open() {
		form = Robolectric.buildActivity(Settings_auth_new_user.class).setup().get();
	}

	EditText field(int id) {
		return (EditText) form.findViewById(id);
	}

	void fill(String user, String email, String first, String last, String birthday) {
		field(R.id.n_username).setText(user);
		field(R.id.n_email).setText(email);
		field(R.id.n_given_name).setText(first);
		field(R.id.n_family_name).setText(last);
		field(R.id.n_text_date).setText(birthday);
	}

	void save() {
		form.findViewById(R.id.registration).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newUserGetsAnAccountAndARegisteredDevice() {
		fill("ann.lee", "ann.lee@example.com", "Ann", "Lee", "1990-02-03");
		// The click is made directly, not through save, so that isFinishing can be seen false
		// before the wait.
		form.findViewById(R.id.registration).performClick();
		// the registration waits off the UI thread
		assertFalse(form.isFinishing());
		ServerRule.await(form::isFinishing);

		assertTrue(form.isFinishing());
		SharedPreferences data = form.getSharedPreferences("DATA", Context.MODE_PRIVATE);
		SharedPreferences reg = form.getSharedPreferences("REG_STATUS", Context.MODE_PRIVATE);
		assertEquals("ann.lee", data.getString("username", ""));
		// the generated password is kept and logs the new account in
		assertEquals(12, data.getString("password", "").length());
		assertEquals("1", reg.getString("UserRegister", ""));
		assertEquals("1", reg.getString("DeviceRegister", ""));
		assertEquals("1", data.getString("get_card", ""));
		// The new account's id is not "1", the id the ServerRule account gets in LoginTest.
		assertFalse("1".equals(data.getString("User_id", "")));
	}

	@Test
	public void badEntriesAreRefusedOnTheirField() {
		String[][] cases = {
				// user name, e-mail, first name, birthday; the field expected to fail and its message
				{ "", "ann@example.com", "Ann", "1990-02-03", "" + R.id.n_username, "" },
				{ "ann#lee", "ann@example.com", "Ann", "1990-02-03", "" + R.id.n_username, "Allow symbols are: A-Z a-z 0-9 @ ." },
				{ "ann", "ann@example.com", "Ann", "1990-02-03", "" + R.id.n_username, "Enter at least 5 characters." },
				{ "ann.lee", "ann@", "", "1990-02-03", "" + R.id.n_given_name, "" },
				{ "ann.lee", "ann@", "Ann", "1990-02-03", "" + R.id.n_email, "E-mail address is incorrect." },
				{ "ann.lee", "ann@example.com", "Ann", "1990-2-3", "" + R.id.n_text_date, "Inncorrect date. Example: 2000-01-01" } };
		for (String[] c : cases) {
			// The errors are cleared before each case, so an error left by the previous case
			// cannot pass for this one's.
			for (int id : new int[] { R.id.n_username, R.id.n_email, R.id.n_given_name, R.id.n_text_date })
				field(id).setError(null);
			fill(c[0], c[1], c[2], "Lee", c[3]);
			save();
			EditText failed = field(Integer.parseInt(c[4]));
			// An expected "" means an error set with empty text; no error at all would give "null"
			// from String.valueOf. The fourth case has a bad e-mail and an empty first name, yet
			// the first name is the field that fails, so that check comes first.
			assertEquals(c[0], c[5], String.valueOf(failed.getError()));
			// Focus moves to the failing field.
			assertTrue(c[0], failed.hasFocus());
		}
		assertFalse(form.isFinishing());
		// No case finished the form or reached the dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverRefusalsAreListedInTheDialog() {
		// Both the user name and the e-mail are already taken; the dialog numbers both refusals
		// and separates them with a blank line.
		fill(ServerRule.USER, "demo@example.com", "Ann", "Lee", "1990-02-03");
		save();
		ServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertFalse(form.isFinishing());
		assertEquals("1. The user name demo.user is already taken.\n\n2. The e-mail demo@example.com is already registered.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("0", form.getSharedPreferences("REG_STATUS", Context.MODE_PRIVATE).getString("DeviceRegister", ""));
	}
}
