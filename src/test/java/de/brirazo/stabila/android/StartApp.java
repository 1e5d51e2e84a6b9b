/*
 * Starts the app through its launcher intent, renders the main activity's window and writes it to
 * target/MainActivity.png. It does not extend AppTest: the launcher activity is resolved from the
 * package manager and built, and the intent it starts is used to build MainActivity. Native
 * graphics mode makes the drawing produce real pixels in the PNG.
 */
package de.brirazo.stabila.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as Android does: the launcher intent, then MainActivity on the
 * sketch it opens. Writes MainActivity's window to target/MainActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher class is looked up by name from the intent, so whatever activity the
		// manifest declares as launcher is the one tested.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity start = Robolectric.buildActivity(launcher, launch).setup().get();
		// The launcher's first started activity gives the intent, and with it the sketch, that
		// MainActivity opens on.
		Intent next = shadowOf(start).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

		View window = main.getWindow().getDecorView();
		// The bitmap takes the window's laid-out size; setup() has already measured and laid it
		// out.
		Bitmap bmp = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bmp));
		// A relative path, so the file lands under the working directory of the test run.
		File png = new File("target/MainActivity.png");
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertTrue(png.length() > 0);
	}
}
