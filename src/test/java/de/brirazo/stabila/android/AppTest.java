/*
 * Base for Robolectric tests that start the app through StartActivity and then act on MainActivity
 * as a user would: clicking buttons, picking popup entries, answering dialogs and touching views.
 * Each helper advances the main looper afterwards, so posted work from one step runs before the
 * next step reads its effects. Subclasses call open first, because the other helpers use the main
 * field it sets, and close needs both controllers.
 */
package de.brirazo.stabila.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import de.brirazo.stabila.android.bluetooth.DistoBluetoothService;
import de.brirazo.stabila.android.database.Sketch;
import de.brirazo.stabila.android.database.Text;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Opens the app as the launcher does and drives MainActivity through its views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	protected ActivityController<StartActivity> start;
	protected ActivityController<MainActivity> mainController;
	protected MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Loaders run in line, and every test meets a new Bluetooth service.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The singleton is reset through reflection because getInstance keeps the first instance,
		// with its handler and state, in a static field.
		Field instance = DistoBluetoothService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The launcher, then MainActivity on the sketch that it opens. */
	protected MainActivity open() {
		start = Robolectric.buildActivity(StartActivity.class).setup();
		// StartActivity starts MainActivity for a result, and the intent it records carries the
		// sketch it chose or created.
		Intent intent = shadowOf(start.get()).getNextStartedActivityForResult().intent;
		mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = mainController.get();
		// Lets the main looper run work posted during start-up, up to 400 ms ahead.
		idle(400);
		return main;
	}

	/** Ends MainActivity and hands its result to the launcher. */
	protected void close() {
		mainController.pause().stop().destroy();
		// Hands MainActivity's result code and intent to the launcher's onActivityResult, where a
		// "delete" extra makes it delete the sketch before it finishes.
		shadowOf(start.get()).receiveResult(main.getIntent(), shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
		idle(0);
	}

	/** The content of the popup that this button opens. */
	protected View popup(int button) {
		view(button).performClick();
		idle(0);
		return shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
	}

	protected void click(View popup, int id) {
		popup.findViewById(id).performClick();
		idle(200);
	}

	protected void undo() {
		view(R.id.btnUndo).performClick();
		idle(0);
	}

	protected void typeText(String text) {
		click(popup(R.id.btnTextPhoto), R.id.textText);
		answer(text, DialogInterface.BUTTON_POSITIVE);
	}

	protected void answer(String text, int button) {
		idle(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null text leaves the dialog's field untouched, for dialogs that only need a button
		// pressed.
		if (text != null) {
			((EditText) dialog.findViewById(android.R.id.custom).findFocus()).setText(text);
		}
		dialog.getButton(button).performClick();
		idle(0);
	}

	protected Sketch sketch() {
		return main.getIntent().getParcelableExtra("sketch");
	}

	protected void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected <T extends View> T view(int id) {
		return main.findViewById(id);
	}

	protected void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle(0);
	}

	/** A stroke from (x1, y) to (x2, y). */
	protected void stroke(View view, float x1, float x2, float y) {
		// The stroke goes DOWN, then MOVE to the midpoint, then UP; DrawingView starts a path on
		// DOWN and draws it into its layer only on UP. For example, stroke(v, 10, 90, 50) touches
		// (10,50), (50,50) and (90,50).
		touch(view, MotionEvent.ACTION_DOWN, x1, y);
		touch(view, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y);
		touch(view, MotionEvent.ACTION_UP, x2, y);
	}

	protected static Bitmap render(View view) {
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	protected Cursor texts(int sketchId) {
		// Returns the labels of one sketch with the oldest _id first; the caller must close the
		// cursor.
		return main.getContentResolver().query(Text.CONTENT_URI, null, "sketchId=" + sketchId, null, "_id");
	}
}
