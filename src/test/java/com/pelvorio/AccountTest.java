/*
 * Checks the account screen Settings_auth on a device with no account: login and registration are
 * shown, and password change and linearLayout1 are hidden. Login starts Settings_auth_login.
 * Registration opens a dialog whose positive button, labelled "No", starts Settings_auth_new_user
 * with empty fields, and whose negative button starts SplashActivity. Dialog clicks post work to
 * the main looper, so the test idles it before reading the started activity.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account tab and its registration dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Rule public ServerRule server = new ServerRule();

	@Test
	public void newDeviceOffersLogInOrTheRegistrationDialog() {
		Settings_auth auth = Robolectric.buildActivity(Settings_auth.class).setup().get();
		assertEquals(View.VISIBLE, auth.findViewById(R.id.login).getVisibility());
		assertEquals(View.VISIBLE, auth.findViewById(R.id.registration).getVisibility());
		assertEquals(View.GONE, auth.findViewById(R.id.change_pass0).getVisibility());
		assertEquals(View.GONE, auth.findViewById(R.id.linearLayout1).getVisibility());

		auth.findViewById(R.id.login).performClick();
		assertEquals(Settings_auth_login.class.getName(), HomeScreenTest.next(auth));

		// "No": the empty form
		auth.findViewById(R.id.registration).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button carries the "No" text, so it leads to the empty form.
		assertEquals(auth.getString(R.string.no), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent form = shadowOf(auth).getNextStartedActivity();
		assertEquals(Settings_auth_new_user.class.getName(), form.getComponent().getClassName());
		// The form is built from the started intent so it sees whatever extras the dialog added;
		// all five fields must still be empty.
		Settings_auth_new_user user = Robolectric.buildActivity(Settings_auth_new_user.class, form).setup().get();
		for (int id : new int[] { R.id.n_username, R.id.n_email, R.id.n_given_name, R.id.n_family_name, R.id.n_text_date })
			assertEquals("", ((EditText) user.findViewById(id)).getText().toString());

		// "Yes": the Google-data path
		auth.findViewById(R.id.registration).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SplashActivity.class.getName(), HomeScreenTest.next(auth));
	}
}
