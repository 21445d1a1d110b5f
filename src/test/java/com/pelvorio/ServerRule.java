package com.pelvorio;

import android.content.Context;

import com.jaltenor.functions.ConnConstants;
import com.pelvorio.functions.DeviceRegistration;
import com.pelvorio.functions.Functions;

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
}
