/*
 * Robolectric tests of the server client's rules, each run with ServerRule applied. They cover
 * which string resource getErrorText picks, the AES round trip and its failure on a wrong key, an
 * absent XML tag reading as empty, and a failed login clearing the shared session and reporting
 * its text.
 */
package com.jaltenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Crypto;
import com.jaltenor.functions.Function;
import com.jaltenor.functions.XMLParser;
import com.pelvorio.ServerRule;
import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/** The server client's rules. */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {

	@Rule
	public ServerRule server = new ServerRule();

	Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void errorTextChoice() {
		Function f = new Function(ctx);
		// "303" has an error_ text, "203" is expected to fall through to its msg_ text, and "999"
		// has neither, so it gives error_unknown.
		assertEquals(ctx.getString(com.garmeren.R.string.error_303), f.getErrorText("303"));
		assertEquals(ctx.getString(com.garmeren.R.string.msg_203), f.getErrorText("203"));
		assertEquals(ctx.getString(com.garmeren.R.string.error_http_404), f.getErrorText("404"));
		assertEquals(ctx.getString(com.garmeren.R.string.error_connection), f.getErrorText("500"));
		assertEquals(ctx.getString(com.garmeren.R.string.error_unknown), f.getErrorText("999"));
	}

	@Test
	public void aesRoundTripAndWrongKey() throws Exception {
		Crypto c = new Crypto(ctx);
		// Decrypting with the literal "k1k2" succeeds because only the key string's content is
		// hashed. "k1k3" gives a different key and fails the tag check. The é exercises UTF-8
		// handling.
		String sealed = c.AES_Encode("Café 20240013", "k1" + "k2");
		assertEquals("Café 20240013", c.AES_Decode(sealed, "k1k2"));
		try {
			c.AES_Decode(sealed, "k1k3");
			fail("a wrong key must throw");
		} catch (Exception expected) {
		}
	}

	@Test
	public void absentTagIsEmpty() {
		XMLParser p = new XMLParser();
		Element item = (Element) p.getDomElement("<xml><ITEM><C_ID>5001</C_ID></ITEM></xml>").getElementsByTagName("ITEM").item(0);
		assertEquals("5001", p.getValue(item, "C_ID"));
		assertEquals("", p.getValue(item, "CARD_NAME"));
	}

	@Test
	public void failedLoginLeavesNoSession() {
		ServerRule.login(ctx);
		assertNotEquals("0", ConnConstants.sso_id);
		// Overwriting the stored password makes the next SSO_ID login fail.
		Functions.saveData(ctx, "DATA", "password", "wrong-password");
		new Function(ctx).SSO_ID("2", 1);
		assertEquals("0", ConnConstants.sso_id);
		assertEquals("0", ConnConstants.key_1);
		// from a screen (n == 1) the failure's text is reported
		GlobalVariables app = (GlobalVariables) ctx.getApplicationContext();
		// reportError 1 adds the failure's text as the newest system error, and the expected text
		// is the one for status 101.
		assertEquals(new Function(ctx).getErrorText("101"), app.getSystemErrors().get(app.getSystemErrors().size() - 1));
	}
}
