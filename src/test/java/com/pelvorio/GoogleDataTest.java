/*
 * Walks the registration path from the account tab. Settings_auth's registration button opens a
 * dialog, the dialog's button starts SplashActivity, and SplashActivity starts
 * Settings_auth_new_user, passing a Google account's address or none. splash() runs the first two
 * hops and asserts the intent between them, so both tests begin from a built SplashActivity. With
 * an account, the filled form is then submitted and the device registration is checked.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The account tab's "Yes" opens SplashActivity, which fills the new-user form. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDataTest {

	@Rule
	public ServerRule server = new ServerRule();

	private Activity splash() {
		Activity auth = Robolectric.buildActivity(Settings_auth.class).setup().get();
		auth.findViewById(R.id.registration).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "Yes"
		// Idling the main looper lets the work posted by the click run before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(auth).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SplashActivity.class, next).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void googleAccountFillsFormAndRegisters() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // the profile task runs at once
		// The account has type com.google on the shadow AccountManager; its address fills both the
		// e-mail and the user name fields.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("alex.rivera@example.com", "com.google"));
		Activity splash = splash();
		// A second idle lets the profile result reach the UI thread, which is where the form's
		// intent gets started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent form = shadowOf(splash).getNextStartedActivity();
		assertEquals("alex.rivera@example.com", form.getStringExtra("email_id"));
		Activity user = Robolectric.buildActivity(Settings_auth_new_user.class, form).setup().get();
		assertEquals("alex.rivera@example.com", text(user, R.id.n_email));
		assertEquals("alex.rivera@example.com", text(user, R.id.n_username));
		// The first name, the family name and the birthday are not part of the Account added
		// above, yet they arrive filled.
		assertEquals("Alex", text(user, R.id.n_given_name));
		assertEquals("Rivera", text(user, R.id.n_family_name));
		assertEquals("1992-03-14", text(user, R.id.n_text_date));

		// the filled form registers as NewUserTest's does
		user.findViewById(R.id.registration).performClick();
		// The registration finishes the form off the UI thread; after the wait, DeviceRegister
		// reads "1".
		ServerRule.await(user::isFinishing);
		assertEquals("1", user.getSharedPreferences("REG_STATUS", Context.MODE_PRIVATE).getString("DeviceRegister", "0"));
	}

	@Test
	public void noGoogleAccountOpensEmptyForm() {
		// With no account added, Splash shows the play-services error toast and still opens the
		// form, with no email_id extra and empty fields.
		Activity splash = splash();
		assertEquals(splash.getString(R.string.auth_client_play_services_err_notification_msg),
				ShadowToast.getTextOfLatestToast());
		Intent form = shadowOf(splash).getNextStartedActivity();
		assertNull(form.getStringExtra("email_id"));
		Activity user = Robolectric.buildActivity(Settings_auth_new_user.class, form).setup().get();
		assertEquals("", text(user, R.id.n_email));
		assertEquals("", text(user, R.id.n_given_name));
	}
}
