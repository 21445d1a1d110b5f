/*
 * Runs MPService's polling thread against the stub server with ConnConstants.time and time_check
 * cut to 200, putting both back after each test. The first test lets Main start the service, waits
 * until LastTimeCheckNotification passes 200 s after the test began, reads each posted
 * notification's title, text and the intents behind its content and actions, then checks that
 * later polls post nothing and keep the saved time. Other tests check that a destroyed service
 * posts nothing, that onStartCommand returns quickly and that a row with an empty logo gets no
 * large icon. After each test isRunning is cleared and the polling thread is joined.
 */
package com.pelvorio.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.jaltenor.functions.ConnConstants;
import com.pelvorio.Cards;
import com.pelvorio.DB;
import com.pelvorio.Info;
import com.pelvorio.Main;
import com.pelvorio.Messages;
import com.pelvorio.ServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Main starts MPService, whose thread polls the stub server, stores the messages and posts
 * one notification per row; the saved LastTimeCheckNotification keeps the next poll from
 * fetching them again.
 */
@RunWith(RobolectricTestRunner.class)
public class MPServiceTest {

	@Rule public ServerRule server = new ServerRule();

	/**
	 * The service under test; stopPolling clears its isRunning flag so the polling loop can end.
	 */
	MPService service;
	/**
	 * Saved so stopPolling can restore the intervals the tests shorten.
	 */
	int time = ConnConstants.time, timeCheck = ConnConstants.time_check;

	@After
	public void stopPolling() throws Exception {
		// The thread is found by its class name, MPService's inner ThreadDemo, and joined for up
		// to 10 s so it cannot keep polling into the next test.
		if (service != null) service.isRunning = false;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals(MPService.class.getName() + "$ThreadDemo")) t.join(10000);
		ConnConstants.time = time;
		ConnConstants.time_check = timeCheck;
	}

	@Test
	public void pollsPostsAndRemembersTheLastTime() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServerRule.login(app);
		// shorter waits between polls keep the test short; the loop is the same
		ConnConstants.time = 200;
		ConnConstants.time_check = 200;
		// In seconds, the unit LastTimeCheckNotification is stored in.
		long now = System.currentTimeMillis() / 1000L;

		Robolectric.buildActivity(Main.class).setup();
		// Robolectric only records a started service, so the test drives that intent through
		// onCreate and onStartCommand itself.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(MPService.class.getName(), start.getComponent().getClassName());
		service = Robolectric.buildService(MPService.class, start).create().startCommand(0, 1).get();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager nm = shadowOf(manager);
		// 9101-9104 (merchants 11, 11, 12, 13); 9105 is for a merchant the user holds no card of;
		// the row time is saved after each row, 9104's (server start + 240 s) last
		long until = System.currentTimeMillis() + 60000, last = 0;
		// Waits, 60 s at most, until the saved time passes now + 200, by which point 9104's time
		// has been stored.
		while (last <= now + 200 && System.currentTimeMillis() < until) {
			Thread.sleep(50);
			last = lastTime(app) == null ? 0 : Long.parseLong(lastTime(app));
		}
		// The server started just before now, so 9104's time of server start + 240 falls in (now +
		// 200, now + 240].
		assertTrue(last > now + 200 && last <= now + 240);
		// Four notifications, since 9105's merchant has no card of the user's and is not posted.
		assertEquals(4, nm.size());

		// Notification ids start at 1 and follow the row order.
		Notification n0 = nm.getNotification(1);
		assertEquals("Leaf Cafe", n0.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Leaf Cafe has 2 new offers for you.", n0.extras.getString(Notification.EXTRA_TEXT));
		Intent info = intent(n0.contentIntent, Info.class);
		assertEquals("11", info.getStringExtra("m_id"));
		assertEquals("m11-leaf", info.getStringExtra("m_token"));
		assertTrue(info.getStringExtra("m_logo").length() > 0);
		// actions[1] opens Cards for the merchant, with count "2" for its two rows.
		Intent cards = intent(n0.actions[1].actionIntent, Cards.class);
		assertEquals("11", cards.getStringExtra("merchant_id"));
		assertEquals("2", cards.getStringExtra("count"));

		Notification n1 = nm.getNotification(2);
		assertEquals("Double stamps on every coffee this weekend.", n1.extras.getString(Notification.EXTRA_TEXT));
		Intent messages = intent(n1.contentIntent, Messages.class);
		assertEquals("11", messages.getStringExtra("m_id"));
		assertEquals("m11-leaf", messages.getStringExtra("m_token"));
		assertTrue(messages.getStringExtra("logo").length() > 0);
		assertEquals("11", intent(n1.actions[1].actionIntent, Cards.class).getStringExtra("merchant_id"));

		Notification n2 = nm.getNotification(3);
		assertEquals("Harbour Books", n2.extras.getString(Notification.EXTRA_TITLE));
		// For this row actions[0] opens Messages for merchant 12.
		assertEquals("12", intent(n2.actions[0].actionIntent, Messages.class).getStringExtra("m_id"));
		assertEquals("12", intent(n2.actions[1].actionIntent, Cards.class).getStringExtra("merchant_id"));

		Notification n3 = nm.getNotification(4);
		assertEquals("Oak Bakery", n3.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n3.extras.getString(Notification.EXTRA_TEXT).startsWith("Your Oak Bakery Club card is ready"));
		// The card-ready notice carries m_id "0", and its Cards intent has no merchant_id.
		assertEquals("0", intent(n3.contentIntent, Messages.class).getStringExtra("m_id"));
		assertNull(intent(n3.actions[1].actionIntent, Cards.class).getStringExtra("merchant_id"));

		DB db = new DB(app);
		db.open();
		// Ordered by NOTIF_ID, so the first row is 9101.
		Cursor c = db.getAllData("messages", "NOTIF_ID");
		assertEquals(4, c.getCount());
		c.moveToFirst();
		assertEquals("9101", c.getString(c.getColumnIndex("NOTIF_ID")));
		db.close();

		// the next polls bring no rows back (GetInfo logs two lines a call: once two more calls have
		// begun, at least one whole poll has run)
		manager.cancelAll();
		until = System.currentTimeMillis() + 30000;
		int calls = ShadowLog.getLogsForTag("GetInfo").size();
		while (ShadowLog.getLogsForTag("GetInfo").size() < calls + 4 && System.currentTimeMillis() < until) Thread.sleep(20);
		assertTrue(ShadowLog.getLogsForTag("GetInfo").size() >= calls + 4);
		// data_notif still has its four lines, so no row was handled a second time.
		assertEquals(4, ShadowLog.getLogsForTag("data_notif").size());
		assertEquals(0, nm.size());
		// No new row arrived, so the saved time is unchanged.
		assertEquals("" + last, lastTime(app));
	}

	@Test
	public void destroyedServicePostsNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServerRule.login(app);
		ConnConstants.time = 200;
		ConnConstants.time_check = 200;
		ServiceController<MPService> controller = Robolectric.buildService(MPService.class).create().startCommand(0, 1);
		service = controller.get();
		// as stopService does; the server holds 9101-9104 for the user
		controller.destroy();
		Thread.sleep(1500);
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// LastTimeCheckNotification is still unset, so no row was handled.
		assertNull(lastTime(app));
	}

	@Test
	public void aStartCommandReturnsAtOnce() {
		long t = System.currentTimeMillis();
		service = Robolectric.buildService(MPService.class).create().startCommand(0, 1).get();
		// the 10-second wait before the first poll is the polling thread's
		assertTrue(System.currentTimeMillis() - t < 5000);
		// The start command sets isRunning, and stopPolling clears it after the test.
		assertTrue(service.isRunning);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: no picture gives null
	public void aRowWithoutLogoIsPostedWithoutLargeIcon() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the other account: its one card is Sunset Cinema's, whose rows come with an empty LOGO
		Functions.saveData(app, "DATA", "username", "maria.lopez");
		Functions.saveData(app, "DATA", "password", "Maria2024pw");
		Functions.saveData(app, "DATA", "pda_number", ConnConstants.PdaNumber(app));
		// Registration stores this account's one card, so only Sunset Cinema's rows are posted.
		new DeviceRegistration(app).Registration();
		ConnConstants.time = 200;
		ConnConstants.time_check = 200;
		service = Robolectric.buildService(MPService.class).create().startCommand(0, 1).get();
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		long until = System.currentTimeMillis() + 30000;
		while (nm.size() == 0 && System.currentTimeMillis() < until) Thread.sleep(50);
		// Waits up to 30 s for the first post; getNotification(1) fails if none came.
		Notification n = nm.getNotification(1);
		assertEquals("Two tickets for the price of one on Tuesdays.", n.extras.getString(Notification.EXTRA_TEXT));
		// Decoding the empty logo gives null, so no large icon is set.
		assertNull(n.getLargeIcon());
	}

	static String lastTime(Context ctx) {
		// Null when no row has been handled yet, as the destroyed-service test expects.
		return ctx.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("LastTimeCheckNotification", null);
	}

	static Intent intent(PendingIntent pi, Class<?> screen) {
		Intent[] saved = shadowOf(pi).getSavedIntents();
		// The last saved intent is the screen the PendingIntent opens; any earlier ones sit
		// beneath it on the back stack.
		Intent i = saved[saved.length - 1];
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}
}
