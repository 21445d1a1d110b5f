/*
 * Resolves the BOOT_COMPLETED receivers from the merged manifest, then sends the broadcast through
 * the application. Each test idles the main looper after sending, so the receiver runs before the
 * queue of started services is read.
 */
package com.pelvorio.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest's MyBroadReceiv answers BOOT_COMPLETED and starts MPService only when
 * NotificationStartValue is "1".
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bootStartsTheServiceWhenNotificationsAreOn() {
		// Exactly one receiver must answer, so a second one would fail here.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
		assertEquals(1, receivers.size());
		assertEquals(MyBroadReceiv.class.getName(), receivers.get(0).activityInfo.name);

		// Sets the flag the receiver checks before the boot broadcast is sent.
		Functions.saveData(app, "DATA", "NotificationStartValue", "1");
		boot();
		assertEquals(MPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootLeavesTheServiceOffWithoutTheFlag() {
		// Preferences start empty in each test, so the flag is absent here.
		boot();
		assertNull(shadowOf(app).getNextStartedService());
	}

	void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
