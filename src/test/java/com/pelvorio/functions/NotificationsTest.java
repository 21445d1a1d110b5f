/*
 * Posts notifications through Functions, reads them back from Robolectric's shadow
 * NotificationManager, and starts each content intent's saved Intent as a NotifyMessage activity
 * to compare the text it displays. The shown helper reads that text for every check, and message
 * builds the Intent by hand, so the formatting can be tested without posting a notification.
 */
package com.pelvorio.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelvorio.Info;
import com.pelvorio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Functions' plain notifications open NotifyMessage ("title: msg"), the ads notification
 * opens Info, and cancelNotification removes one.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow over the application's NotificationManager: getNotification(id) gives null once that
	 * id is cancelled, and size counts the notifications still posted.
	 */
	ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void notificationsOpenTheirScreensAndCancelRemovesOne() {
		Functions.displayNotification(app, 5, "New", "Leaf Cafe", "Double stamps today");
		Notification plain = nm.getNotification(5);
		assertEquals("Leaf Cafe", plain.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((plain.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// getSavedIntent returns the Intent wrapped by the PendingIntent, which shown then starts
		// directly.
		assertEquals("Leaf Cafe: Double stamps today", shown(shadowOf(plain.contentIntent).getSavedIntent()));

		// Built just before displayNotification2, the only call here given no Context; keep this
		// order.
		new Functions(app);
		Functions.displayNotification2(6, "New", "Oak Bakery", "Fresh bread");
		assertEquals("Oak Bakery: Fresh bread", shown(shadowOf(nm.getNotification(6).contentIntent).getSavedIntent()));

		Functions.displayAdsNotification(app, 7, "Ads", "Harbour Books", "Reading night");
		Notification ads = nm.getNotification(7);
		assertEquals("Reading night", ads.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Info.class.getName(), shadowOf(ads.contentIntent).getSavedIntent().getComponent().getClassName());

		Functions.cancelNotification(7);
		assertNull(nm.getNotification(7));
		assertNotNull(nm.getNotification(5));
		// Ids 5 and 6 remain after cancelling 7, so the count is 2.
		assertEquals(2, nm.size());
	}

	@Test
	public void notifyMessageLeavesOutAnEmptyPart() {
		// An empty title drops the separator, but an empty message keeps it after the title.
		assertEquals("Fresh bread", shown(message("", "Fresh bread")));
		assertEquals("Oak Bakery: ", shown(message("Oak Bakery", "")));
	}

	static Intent message(String title, String msg) {
		return new Intent(RuntimeEnvironment.getApplication(), NotifyMessage.class).putExtra("title", title).putExtra("msg", msg);
	}

	static String shown(Intent intent) {
		// setup() takes the activity through create, start and resume, so its text view is filled
		// before it is read.
		NotifyMessage screen = Robolectric.buildActivity(NotifyMessage.class, intent).setup().get();
		return ((TextView) screen.findViewById(R.id.notification_text)).getText().toString();
	}
}
