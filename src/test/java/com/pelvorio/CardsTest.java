/*
 * Tests the Cards screen, a ViewPager with one CardsFragment page and action-bar tab per published
 * card, after the demo account has logged in. The helpers build the screen and idle the main
 * looper so its fragments attach. They find a page by the "index" argument of its fragment, which
 * holds the card id. Some taps start their screen only after a background call, so the tests poll
 * with ServerRule.await before reading the started intent.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvorio.functions.GetNotification;
import com.pelvorio.functions.GlobalVariables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The cards screen after the demo account has logged in and synchronized. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	@Rule public ServerRule server = new ServerRule();

	/** Logs in and, as the log-in screen's dialog does, clears the queued messages. */
	static Context login() {
		Context ctx = RuntimeEnvironment.getApplication();
		ServerRule.login(ctx);
		((GlobalVariables) ctx).clearSystemErrors();
		return ctx;
	}

	/**
	 * A null intent opens the screen with no extras.
	 */
	static Cards open(Intent intent) {
		Cards cards = Robolectric.buildActivity(Cards.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return cards;
	}

	/** The page of the card with this CARD_ID, brought on screen. */
	static View page(Cards cards, int cardId) {
		// Each position is made current before its fragment is looked up by the
		// "android:switcher:pager:position" tag, so the page exists; null means no page has this
		// card id.
		for (int p = 0; p < cards.mAppSectionsPagerAdapter.getCount(); p++) {
			cards.mViewPager.setCurrentItem(p);
			shadowOf(Looper.getMainLooper()).idle();
			CardsFragment f = (CardsFragment) cards.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + p);
			if (f.getArguments().getInt("index") == cardId) return f.getView();
		}
		return null;
	}

	/** Opens the cards screen, taps a view on one card's page and gives the screen it starts. */
	static Intent tap(int cardId, int viewId) {
		Cards cards = open(null);
		page(cards, cardId).findViewById(viewId).performClick();
		// peekNextStartedActivity waits without consuming the intent, and getNextStartedActivity
		// then takes it.
		ServerRule.await(() -> shadowOf(cards).peekNextStartedActivity() != null);
		return shadowOf(cards).getNextStartedActivity();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void cardsScreenShowsEachPublishedCard() {
		Context ctx = login();
		// Notifications are fetched and stored first; the message counts checked below depend on
		// them.
		new GetNotification(ctx).GetData("0", "en");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// button17 on Main opens the cards screen.
		main.findViewById(R.id.button17).performClick();
		Cards cards = open(shadowOf(main).getNextStartedActivity());

		assertEquals(3, cards.getActionBar().getTabCount());
		assertEquals("HarbourBooks", cards.getActionBar().getTabAt(0).getText());
		assertEquals("OakBakery", cards.getActionBar().getTabAt(1).getText());
		assertEquals("LeafCafe", cards.getActionBar().getTabAt(2).getText());

		// Card ids 101, 102 and 103 are the Leaf, Harbour and Oak pages, as the assertions show.
		View oak = page(cards, 103);
		assertEquals("Oak Bakery Club", text(oak, R.id.textView2));
		assertEquals("4711", text(oak, R.id.textView4));
		assertEquals("Every fifth loaf free", text(oak, R.id.textView8));
		assertEquals("15%", text(oak, R.id.textView10));
		assertEquals("2031-01-31", text(oak, R.id.TextView01));
		assertEquals("", text(oak, R.id.msgTextView1));
		// The Oak card shows its activation message and gift icon, and hides the check icon.
		assertEquals(View.VISIBLE, oak.findViewById(R.id.activate_msg).getVisibility());
		assertEquals(View.GONE, oak.findViewById(R.id.check_icon_layout).getVisibility());
		assertEquals(View.VISIBLE, oak.findViewById(R.id.gift_icon_layout).getVisibility());

		View harbour = page(cards, 102);
		assertEquals("HB-77-2024", text(harbour, R.id.textView4));
		assertEquals("1", text(harbour, R.id.msgTextView2));
		assertEquals(View.GONE, harbour.findViewById(R.id.gift_icon_layout).getVisibility());

		View leaf = page(cards, 101);
		assertEquals("LEAF00012345", text(leaf, R.id.textView4));
		assertEquals("2", text(leaf, R.id.msgTextView1));
		assertEquals(View.VISIBLE, leaf.findViewById(R.id.gift_icon_layout).getVisibility());

		// each tap opens its screen for this card
		int[] views = { R.id.ImageView01, R.id.ImageView02, R.id.message_layout, R.id.LinearLayout004, R.id.select_card };
		// Views and screens pair by index; each started screen carries m_id "11", the merchant of
		// the Leaf card.
		Class<?>[] screens = { Search.class, Gifts.class, Messages.class, Info.class, NfcRequest.class };
		for (int i = 0; i < views.length; i++) {
			leaf.findViewById(views[i]).performClick();
			ServerRule.await(() -> shadowOf(cards).peekNextStartedActivity() != null);
			Intent started = shadowOf(cards).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals("11", started.getStringExtra("m_id"));
		}
	}

	@Test
	public void notificationsMerchantIdSelectsThatCard() {
		Context ctx = login();
		// Merchant "13", Oak Bakery, selects position 1, the second tab.
		Cards cards = open(new Intent(ctx, Cards.class).putExtra("merchant_id", "13").putExtra("count", "1"));
		assertEquals(1, cards.mViewPager.getCurrentItem());
		assertEquals("OakBakery", cards.getActionBar().getSelectedTab().getText());
	}

	@Test
	public void notificationsOfferCountShowsOnItsCardOnly() {
		Context ctx = login();
		// as MPService's "Pelvorio" action for Leaf Cafe's two offers
		Cards cards = open(new Intent(ctx, Cards.class).putExtra("merchant_id", "11").putExtra("count", "2"));
		assertEquals("2", text(page(cards, 101), R.id.textView3));
		assertEquals("", text(page(cards, 102), R.id.textView3));
		assertEquals("", text(page(cards, 103), R.id.textView3));
		// A screen opened with no extras shows no offer count.
		assertEquals("", text(page(open(new Intent(ctx, Cards.class)), 101), R.id.textView3));
	}

	@Test
	public void merchantPageStaysClosedWhenTheServerDoesNotAnswer() {
		login();
		Cards cards = open(null);
		View leaf = page(cards, 101);
		// The server is stopped after the page is built, so only the tap's request fails.
		server.server.stop();
		leaf.findViewById(R.id.LinearLayout004).performClick();
		// the check waits off the UI thread
		assertNull(ShadowToast.getTextOfLatestToast());
		ServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
		// Once the toast appears, no screen has been started and the toast reads error_connection.
		assertNull(shadowOf(cards).getNextStartedActivity());
		assertEquals(RuntimeEnvironment.getApplication().getString(com.garmeren.R.string.error_connection), ShadowToast.getTextOfLatestToast());
	}
}
