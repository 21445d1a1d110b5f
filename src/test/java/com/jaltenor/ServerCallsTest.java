/*
 * Runs the server tasks CheckCard, CardAdd, CardActivate, GetMerchantInfo, PosRegistration,
 * QRPosRegistration and GetSsoId against the stub server that ServerRule starts. Each task is
 * called through execute(...).get(), so the test gets the task's list of answer strings directly.
 * The first string of each list is a status: "200" for success, or a code such as 302, 303, 305,
 * 310 or 404 for the refusals the tests provoke. The state the tests share is static:
 * ConnConstants.sso_id holds the session that login() opens before each test, and
 * ConnConstants.setServer changes where the tasks send requests, so a test that points it
 * elsewhere must set it back.
 */
package com.jaltenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.jaltenor.functions.ConnConstants;
import com.pelvorio.ServerRule;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server calls no screen uses, each after the demo account's login (which opens a session). */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

	/**
	 * The rule provides the stub server; its server field is read again in the second test to
	 * restore the URL.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Robolectric's application context, passed to the tasks built with one (GetMerchantInfo takes
	 * none).
	 */
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void login() {
		ServerRule.login(ctx);
		// "0" means no session, so this check makes sure every test starts with a live session.
		assertNotEquals("0", ConnConstants.sso_id);
	}

	@Test
	public void checkCardDecodesTheNumberAndAnswersARepeatWith310() throws Exception {
		// The answer has six strings: status, the card number, then 101 and 11, which are program
		// and merchant as the comment in cardAdd reads that layout.
		List<String> r = new CheckCard(ctx).execute("LEAF00012345", "1", "1").get();
		assertEquals(Arrays.asList("200", "LEAF00012345", "101", "11"), r.subList(0, 4));
		assertEquals(6, r.size());
		// a repeat of a number answered "200" is not sent again
		assertEquals(Arrays.asList("310", "0", "0", "0", "0", "0"), new CheckCard(ctx).execute("LEAF00012345", "1", "1").get());
	}

	@Test
	public void aCardWhoseCheckFailedIsAskedAgainNotTakenAsARepeat() throws Exception {
		assertEquals("200", new CheckCard(ctx).execute("LEAF00012345", "1", "1").get().get(0));
		// Nothing listens on loopback port 1, so the request fails and CheckCard answers "404"
		// instead of throwing.
		ConnConstants.setServer("http://127.0.0.1:1");
		assertEquals("404", new CheckCard(ctx).execute("HB-77-2024", "1", "").get().get(0));
		// The stub server's URL is restored before asking again; a full "200" answer with 102
		// shows the failed check did not mark the number as a repeat.
		ConnConstants.setServer(server.server.url());
		assertEquals(Arrays.asList("200", "HB-77-2024", "102"), new CheckCard(ctx).execute("HB-77-2024", "1", "").get().subList(0, 3));
	}

	@Test
	public void cardAddGivesTheHolderANewCard() throws Exception {
		// The arguments are "2", program "104", an expiry date, an existing card number and the
		// new number "SUN-0001"; the second answer string is expected to be "5005".
		List<String> r = new CardAdd(ctx).execute("2", "104", "2032-01-31", "LEAF00012345", "SUN-0001").get();
		assertEquals("200", r.get(0));
		assertEquals("5005", r.get(1));
		assertEquals(4, r.size());
		// the server now knows the new number as a card of program 104, merchant 14
		assertEquals(Arrays.asList("200", "SUN-0001", "104", "14"), new CheckCard(ctx).execute("SUN-0001", "1", "").get().subList(0, 4));
	}

	@Test
	public void cardActivateAtAPosOfTheCardsMerchant() throws Exception {
		// POS "203" with a card number: the answer is four strings starting "200", "4", "5003".
		List<String> r = new CardActivate(ctx).execute("203", "20240013000000004711").get();
		assertEquals(Arrays.asList("200", "4", "5003"), r.subList(0, 3));
		assertEquals(4, r.size());
	}

	@Test
	public void getMerchantInfoGivesThePosMerchantAsBase64Xml() throws Exception {
		List<String> r = new GetMerchantInfo().execute("202", "MerchantInfo").get();
		assertEquals("200", r.get(0));
		// The second answer string is Base64 of UTF-8 XML, decoded here to check that it names
		// merchant 12 and POS 202.
		String xml = new String(Base64.decode(r.get(1), Base64.DEFAULT), "UTF-8");
		assertTrue(xml, xml.contains("<MERCHANT_ID>12</MERCHANT_ID>") && xml.contains("<POS_ID>202</POS_ID>"));
		assertEquals(4, r.size());
	}

	@Test
	public void posRegistrationRegistersThisDeviceAtAPos() throws Exception {
		// Registers at POS 201 with the demo credentials; strings 1 to 3 must be non-empty, and
		// strings 4 to 6 are merchant "11", "1" and the POS name.
		List<String> r = new PosRegistration(ctx).execute(ServerRule.USER, ServerRule.PASSWORD, "201").get();
		assertEquals("200", r.get(0));
		assertTrue(r.get(1).length() > 1 && r.get(2).length() > 1 && r.get(3).length() > 0);
		assertEquals(Arrays.asList("11", "1", "Leaf Cafe"), r.subList(4, 7));
	}

	@Test
	public void qrPosRegistrationRegistersThisDeviceForTheSessionsUser() throws Exception {
		// This is the same answer layout as PosRegistration, but the caller is given by the
		// current session id and the POS by a QR value, which leads to merchant 12.
		List<String> r = new QRPosRegistration(ctx).execute(ConnConstants.sso_id, "qr-pos-202").get();
		assertEquals("200", r.get(0));
		assertTrue(r.get(1).length() > 1 && r.get(2).length() > 1 && r.get(3).length() > 0);
		assertEquals(Arrays.asList("12", "1", "Harbour Books"), r.subList(4, 7));
	}

	@Test
	public void getSsoIdOpensANewSessionWithTheDevicesKeys() throws Exception {
		SharedPreferences p = ctx.getSharedPreferences("DATA", Context.MODE_PRIVATE);
		// Reuses the credentials, ids and tokens that login saved in the "DATA" preferences; the
		// second answer string must be a session id different from the current one.
		List<String> r = new GetSsoId(ctx).execute(p.getString("username", ""), p.getString("password", ""),
				p.getString("User_id", ""), p.getString("Mobile_id", ""), "2", p.getString("UserToken", ""),
				p.getString("MobToken", "")).get();
		assertEquals("200", r.get(0));
		assertNotEquals(ConnConstants.sso_id, r.get(1));
		assertTrue(r.get(2).length() > 1 && r.get(3).length() > 1);
	}

	@Test
	public void errorAnswers() throws Exception {
		assertEquals("303", new CheckCard(ctx).execute("NO-SUCH-CARD", "1", "").get().get(0));
		// only a number answered "200" counts as a repeat: this one is asked again
		assertEquals("303", new CheckCard(ctx).execute("NO-SUCH-CARD", "1", "").get().get(0));
		// An unknown POS, "999", is refused with "305".
		assertEquals("305", new CardActivate(ctx).execute("999", "20240013000000004711").get().get(0));
		// a session the server no longer knows: "302", and the task drops it
		ConnConstants.sso_id = "expired";
		assertEquals("302", new CardAdd(ctx).execute("2", "104", "2032-01-31", "LEAF00012345", "SUN-0002").get().get(0));
		assertEquals("0", ConnConstants.sso_id);
		// The session is set again because CardAdd reset it to "0"; GetMerchantInfo, built without
		// a context, drops it the same way.
		ConnConstants.sso_id = "expired";
		assertEquals("302", new GetMerchantInfo().execute("202", "MerchantInfo").get().get(0));
		assertEquals("0", ConnConstants.sso_id);
	}
}
