/*
 * Opens Settings, whose TabHost holds four tabs that each launch one settings activity by intent.
 * For each tab in turn it checks where the current tab's intent points, and that the current tab's
 * view is light and the rest darker, every one 50 dp high after scaling by the display density.
 */
package com.pelvorio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

/** The Settings tabs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void fourTabsHostTheSettingsScreensAndTheCurrentOneIsLight() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		TabHost host = settings.getTabHost();
		ShadowTabHost tabs = shadowOf(host);
		// the shadowed host draws no indicators; give the strip the four a device has
		TabWidget strip = settings.getTabWidget();
		Class<?>[] screens = { Settings_auth.class, Settings_main.class, Settings_notification.class, Settings_service.class };
		// The colour and height checks read these added views, so their count must match the
		// screens array.
		for (int i = 0; i < screens.length; i++)
			strip.addView(new View(settings));

		for (int i = 0; i < screens.length; i++) {
			// Switching the tab recolours every child of the strip and sets its height, which the
			// inner loop reads.
			host.setCurrentTab(i);
			assertEquals(screens[i].getName(),
					shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
			for (int j = 0; j < screens.length; j++) {
				View tab = strip.getChildAt(j);
				assertEquals(Color.parseColor(i == j ? "#CCCCCC" : "#999999"), ((ColorDrawable) tab.getBackground()).getColor());
				// The int cast truncates: at density 1.5, 50 dp gives 75 pixels.
				assertEquals((int) (50 * settings.getResources().getDisplayMetrics().density), tab.getLayoutParams().height);
			}
		}
	}
}
