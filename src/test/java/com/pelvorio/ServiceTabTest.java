/*
 * Checks the two check boxes on the Settings_service screen against the DATA preferences they
 * write. CheckBox0 toggles SystemStartValue between "1" and "0"; CheckBox01 toggles
 * NotificationStartValue and stops or starts MPService, reporting each change in an alert dialog.
 * The second test stores both flags first to see them shown, then marks MPService as running, so
 * turning notifications on saves the flag with no second start and no dialog.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvorio.functions.MPService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The service tab, Settings_service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTabTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The screen reads this same file, so values written before setup are the ones the boxes show.
	 */
	SharedPreferences data = app.getSharedPreferences("DATA", Context.MODE_PRIVATE);

	private String message() {
		// The message of the most recent alert dialog, which the notification box raises on each
		// change.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void flagsServiceAndVersion() {
		Activity a = Robolectric.buildActivity(Settings_service.class).setup().get();
		CheckBox boot = (CheckBox) a.findViewById(R.id.CheckBox0);
		CheckBox notif = (CheckBox) a.findViewById(R.id.CheckBox01);
		assertEquals("1.0", ((TextView) a.findViewById(R.id.version_nr)).getText().toString());
		assertEquals("Pelvorio version:", ((TextView) a.findViewById(R.id.textView2)).getText().toString());
		// With no saved flags, boot start is off and notifications are on.
		assertFalse(boot.isChecked());
		assertTrue(notif.isChecked());

		boot.performClick();
		assertEquals("1", data.getString("SystemStartValue", ""));
		boot.performClick();
		// Each click flips the stored value, so two clicks bring "1" back to "0".
		assertEquals("0", data.getString("SystemStartValue", ""));

		// Turning notifications off saves "0", stops MPService and shows the stop message; turning
		// them on reverses each step.
		notif.performClick();
		assertEquals("0", data.getString("NotificationStartValue", ""));
		assertEquals(MPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(a.getString(R.string.tab_3_Notif_status_stop), message());
		notif.performClick();
		assertEquals("1", data.getString("NotificationStartValue", ""));
		assertEquals(MPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(a.getString(R.string.tab_3_Notif_status_start), message());
	}

	@Test
	public void savedFlagsAreShownAndRunningServiceNotStartedAgain() {
		data.edit().putString("SystemStartValue", "1").putString("NotificationStartValue", "0").commit();
		Activity a = Robolectric.buildActivity(Settings_service.class).setup().get();
		assertTrue(((CheckBox) a.findViewById(R.id.CheckBox0)).isChecked());
		CheckBox notif = (CheckBox) a.findViewById(R.id.CheckBox01);
		assertFalse(notif.isChecked());
		// ActivityManager now reports MPService as running, so the screen has no need to start it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, MPService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		notif.performClick();
		assertEquals("1", data.getString("NotificationStartValue", ""));
		// No start and no dialog follow, although the flag is still saved as "1".
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
