/*
 * Tests Settings_auth_change_pass after a login whose queued messages are cleared. change() fills
 * the old and both new passwords, saves, and waits until the activity finishes or a dialog
 * appears. Dialog messages list numbered entries such as "1. text". The password saved in the
 * "DATA" preferences changes only when the server accepts the change, and some tests log in again
 * with Function.SSO_ID to see which password the server still takes.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Function;
import com.pelvorio.functions.DeviceRegistration;
import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings_auth_change_pass. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

	@Rule
	public ServerRule server = new ServerRule();

	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void login() {
		ServerRule.login(ctx);
		((GlobalVariables) ctx).clearSystemErrors();
	}

	/**
	 * Saving runs in the background, so the helper first checks the activity has not finished and
	 * then polls for either outcome.
	 */
	private Activity change(String old, String new1, String new2) {
		Activity a = Robolectric.buildActivity(Settings_auth_change_pass.class).setup().get();
		((EditText) a.findViewById(R.id.old_pass)).setText(old);
		((EditText) a.findViewById(R.id.new_pass1)).setText(new1);
		((EditText) a.findViewById(R.id.new_pass2)).setText(new2);
		a.findViewById(R.id.save_pass).performClick();
		// the change waits off the UI thread
		assertFalse(a.isFinishing());
		ServerRule.await(() -> a.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return a;
	}

	private String saved() {
		return ctx.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("password", "");
	}

	@Test
	public void changesPasswordAndLogsInWithIt() {
		// A success finishes the activity, reports setting_password_save and stores the new
		// password.
		Activity a = change(ServerRule.PASSWORD, "fresh2025", "fresh2025");
		assertTrue(a.isFinishing());
		assertEquals("1. " + ctx.getString(R.string.setting_password_save),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("fresh2025", saved());
		// logging in again (the device registration, then a session) takes the new password
		new DeviceRegistration(ctx).Registration();
		// After registration, DeviceRegister in REG_STATUS is "1"; SSO_ID with "2" and 1 then
		// opens a session using the newly stored password.
		assertEquals("1", ctx.getSharedPreferences("REG_STATUS", Context.MODE_PRIVATE).getString("DeviceRegister", "0"));
		new Function(ctx).SSO_ID("2", 1);
		assertFalse("0".equals(ConnConstants.sso_id));
	}

	@Test
	public void wrongOldPasswordOrMismatchShowsSettingError() {
		// A wrong old password and two different new ones both keep the activity open with
		// setting_error; ShadowAlertDialog.reset makes the second check read a fresh dialog.
		String error = "1. " + ctx.getString(R.string.setting_error);
		Activity a = change("wrong", "fresh2025", "fresh2025");
		assertFalse(a.isFinishing());
		assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.reset();
		a = change(ServerRule.PASSWORD, "fresh2025", "fresh2026");
		assertFalse(a.isFinishing());
		assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(ServerRule.PASSWORD, saved());
	}

	@Test
	public void withoutASessionNothingIsChanged() {
		// the server refuses the session for the saved password
		Functions.saveData(ctx, "DATA", "password", "wrong");
		Activity a = change("wrong", "fresh2025", "fresh2025");
		String refused = new Function(ctx).getErrorText("101");
		// The message holds the text for code "101" twice, as entries 1 and 2, and the saved
		// password stays as set.
		assertEquals("1. " + refused + "\n\n2. " + refused,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("wrong", saved());
	}

	@Test
	public void refusedChangeKeepsOldPassword() {
		// the server refuses an empty new password (STATUS 100)
		Activity a = change(ServerRule.PASSWORD, "", "");
		// A refused change still finishes the activity, but shows error_connection as a toast,
		// keeps the old password, and that password still opens a session.
		assertTrue(a.isFinishing());
		assertEquals(ctx.getString(com.garmeren.R.string.error_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(ServerRule.PASSWORD, saved());
		new Function(ctx).SSO_ID("2", 1);
		assertFalse("0".equals(ConnConstants.sso_id));
	}
}
