package com.pelvorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jaltenor.functions.ConnConstants;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app as its launcher does, under Robolectric, against the stub server, and saves a
 * picture of each screen it opens in target/screens. Not a test: run it with
 * mvn test -Dtest=AppStart (add -Dpelvorio.server=URL to use a stub server already running).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer server = null;
		if (System.getProperty("pelvorio.server") == null) {
			server = new StubServer(0);
			server.start();
			ConnConstants.setServer(server.url());
		}
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		save(main, "Main");
		// On a fresh install Main goes on to Settings, whose first tab is the account screen.
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null && next.getComponent().getClassName().equals(Settings.class.getName())) {
			save(Robolectric.buildActivity(Settings.class, next).setup().get(), "Settings");
			save(Robolectric.buildActivity(Settings_auth.class).setup().get(), "Settings_auth");
		}
		if (server != null) server.stop();
	}

	static void save(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file.getAbsolutePath());
	}
}
