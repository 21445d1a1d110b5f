package com.pelvorio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.jaltenor.functions.ConnConstants;
import com.pelvorio.functions.DeviceRegistration;
import com.pelvorio.functions.Functions;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/**
 * Starts a fresh stub server on a free port and points the app's one server setting at it.
 */
public class ServerRule extends ExternalResource {

	public static final String USER = "demo.user";
	public static final String PASSWORD = "demo1234";

	public StubServer server;

	@Override
	protected void before() throws Throwable {
		server = new StubServer(0);
		server.start();
		ConnConstants.setServer(server.url());
		ConnConstants.sso_id = "0";
		ConnConstants.key_1 = "0";
		ConnConstants.key_2 = "0";
		ConnConstants.checked_card_number = "";
		ConnConstants.checked_card_status = "";
	}

	@Override
	protected void after() {
		server.stop();
	}

	/**
	 * Logs the stub's existing account in as the log-in screen does: the credentials saved, then
	 * the app's own device registration, which stores the user's cards and gifts.
	 */
	public static void login(Context ctx) {
		Functions.saveData(ctx, "DATA", "username", USER);
		Functions.saveData(ctx, "DATA", "password", PASSWORD);
		Functions.saveData(ctx, "DATA", "pda_number", ConnConstants.PdaNumber(ctx));
		new DeviceRegistration(ctx).Registration();
		Functions.saveData(ctx, "REG_STATUS", "UserRegister", "1");
	}

	/** Taps a view as a finger does, so that a disabled view takes no tap, and runs the tap's click. */
	public static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what the app's background work hands to the UI thread until done holds (5 s at most). */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}
}
