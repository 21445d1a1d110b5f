/*
 * Opens Info from a card's merchant-page tap and checks what its WebView posts. @Config installs
 * PostingWebView as the shadow of every WebView in these tests, so the posted URL and body can be
 * read back afterwards. When there is no active network, nothing is posted, and the dialog's
 * positive button finishes the activity.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The merchant's page, as a card's "merchant page" tap opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InfoTest.PostingWebView.class)
public class InfoTest {

	/** Robolectric's WebView records loaded URLs but not posted ones; this one records posts too. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Both fields stay null until postUrl is called; the offline test relies on url still
		 * being null.
		 */
		String url;
		byte[] data;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			this.url = url;
			this.data = data;
		}
	}

	@Rule public ServerRule server = new ServerRule();

	@Test
	public void merchantPageIsPostedWithTheUser() {
		CardsTest.login();
		Info info = Robolectric.buildActivity(Info.class, CardsTest.tap(101, R.id.LinearLayout004)).setup().get();
		// Shadow.extract returns the PostingWebView that @Config installed for this view.
		PostingWebView web = Shadow.extract(info.findViewById(R.id.webView1));
		// the address is fixed when Info is first loaded in this process
		assertTrue(web.url, web.url.startsWith("http://localhost:"));
		assertTrue(web.url, web.url.endsWith("/user/ads/index/token/m11-leaf"));
		// The body is form-encoded: the user id from the login and the language.
		assertEquals("u_id=1&_lang=en", new String(web.data));
	}

	@Test
	public void offlineDialogClosesThePage() {
		Context ctx = CardsTest.login();
		Intent intent = CardsTest.tap(101, R.id.LinearLayout004);
		// A null active network makes the device look offline before Info is built.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Info info = Robolectric.buildActivity(Info.class, intent).setup().get();
		assertNull(((PostingWebView) Shadow.extract(info.findViewById(R.id.webView1))).url);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.no_connection), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the click's dismissal and the finish run before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(info.isFinishing());
	}
}
