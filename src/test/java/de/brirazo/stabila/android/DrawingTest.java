/*
 * Tests the drawing screen: the colour, width and style a stroke takes, undo and the eraser, how
 * the drawing and its thumbnail are kept, sharing, and deleting. openDrawing opens a sketch and
 * keeps the drawing view and its parent, and strokes and touches go to that parent rather than to
 * the drawing itself. pixel renders the drawing and reads one point, so each check looks at the
 * picture that ends up on screen. The thumbnail is looked for as a JPEG named after the sketch's
 * id in a Stabila folder on external storage.
 */
package de.brirazo.stabila.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import de.brirazo.stabila.android.database.Sketch;
import de.brirazo.stabila.android.database.Text;
import de.brirazo.stabila.android.views.DrawingView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class DrawingTest extends AppTest {

	private DrawingView drawing;
	private View layers;

	private void openDrawing() {
		open();
		drawing = view(R.id.drawingView);
		// Strokes go to the parent, the layer that also holds the text labels.
		layers = (View) drawing.getParent();
	}

	private int pixel(int x, int y) {
		return render(drawing).getPixel(x, y);
	}

	private File thumbnail() {
		return new File(Environment.getExternalStorageDirectory(), "Stabila/" + sketch()._id + ".jpg");
	}

	@Test
	public void aStrokeTakesTheChosenColourWidthAndStyle() {
		openDrawing();
		View tools = popup(R.id.btnTool);
		click(tools, R.id.toolColorBlack);
		click(tools, R.id.toolWidthBig);
		stroke(layers, 20, 300, 50);
		// With the big width the line drawn at y = 50 still covers y = 56 but not y = 60, so half
		// its width lies between 6 and 10 pixels.
		assertEquals(Color.BLACK, pixel(150, 50));
		assertEquals(Color.BLACK, pixel(150, 56));
		assertNotEquals(Color.BLACK, pixel(150, 60));

		click(tools, R.id.toolStyleDashed);
		stroke(layers, 20, 300, 120);
		Bitmap bmp = render(drawing);
		// Counts the black pixels across 240 columns, x from 40 to 279, along the dashed line.
		int black = 0;
		for (int x = 40; x < 280; x++) {
			black += bmp.getPixel(x, 120) == Color.BLACK ? 1 : 0;
		}
		// More than 60 and fewer than 200 of the 240 means gaps and dashes alike: a solid line
		// would come near 240, no line near 0.
		assertTrue(black > 60 && black < 200);
	}

	@Test
	public void theDrawingIsStoredOnBackAndTheThumbnailOnPause() {
		openDrawing();
		stroke(layers, 20, 300, 50);
		// Going back has to finish the activity, and that is where the drawing is saved.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		close();
		// Only after closing, which passes through onPause, must the thumbnail exist and hold
		// data.
		assertTrue(thumbnail().length() > 0);

		openDrawing();
		// Red, the default colour, is still at the stroke's place after reopening, so the stroke
		// was stored.
		assertEquals(Color.RED, pixel(150, 50));
	}

	@Test
	public void undoAndTheEraserRemoveStrokesButNotThePhoto() {
		openDrawing();
		int background = pixel(150, 50);
		stroke(layers, 20, 300, 50);
		undo();
		assertEquals(background, pixel(150, 50));

		Bitmap photo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// FIT_XY stretches the 10×10 blue photo over the whole view, so (150, 50) shows blue under
		// any stroke.
		drawing.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
		drawing.setImageBitmap(photo);
		stroke(layers, 20, 300, 50);
		assertEquals(Color.RED, pixel(150, 50));
		click(popup(R.id.btnTool), R.id.toolEraser);
		stroke(layers, 20, 300, 50);
		// The eraser brings back the photo under the stroke and does not paint the background over
		// it.
		assertEquals(Color.BLUE, pixel(150, 50));
	}

	@Test
	public void undoTakesStrokesAndTextsBackNewestFirst() {
		openDrawing();
		stroke(layers, 20, 300, 30);
		typeText("Label");
		stroke(layers, 20, 300, 250);
		undo();
		// Undo takes the newest action back first: the last stroke at y = 250 goes, the label
		// stays.
		assertNotEquals(Color.RED, pixel(150, 250));
		assertTrue(texts(sketch()._id).moveToFirst());
		undo();
		assertFalse(texts(sketch()._id).moveToFirst());
		assertEquals(Color.RED, pixel(150, 30));
		undo();
		assertNotEquals(Color.RED, pixel(150, 30));
	}

	@Test
	public void thePopupShowsTheCurrentToolsPressed() {
		openDrawing();
		View tools = popup(R.id.btnTool);
		// A fresh drawing starts with red, the small width and the normal style.
		assertTrue(tools.findViewById(R.id.toolColorRed).isPressed());
		assertTrue(tools.findViewById(R.id.toolWidthSmall).isPressed());
		assertTrue(tools.findViewById(R.id.toolStyleNormal).isPressed());

		click(tools, R.id.toolColorWhite);
		click(tools, R.id.toolWidthMedium);
		click(tools, R.id.toolStyleDotted);
		assertTrue(tools.findViewById(R.id.toolColorWhite).isPressed());
		assertFalse(tools.findViewById(R.id.toolColorRed).isPressed());
		assertTrue(tools.findViewById(R.id.toolWidthMedium).isPressed());
		assertFalse(tools.findViewById(R.id.toolWidthSmall).isPressed());
		assertTrue(tools.findViewById(R.id.toolStyleDotted).isPressed());
		assertFalse(tools.findViewById(R.id.toolStyleNormal).isPressed());

		click(tools, R.id.toolEraser);
		tools = popup(R.id.btnTool);
		// A chosen tool is shown by its text colour, not by the pressed state; the popup is opened
		// again to read it.
		int chosen = main.getResources().getColor(R.color.textview_background_pressed);
		assertEquals(chosen, ((TextView) tools.findViewById(R.id.toolEraser)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) tools.findViewById(R.id.toolPencil)).getCurrentTextColor());
	}

	@Test
	public void shareByMailAndToTheGalleryStartTheirIntents() {
		openDrawing();
		stroke(layers, 20, 300, 250);
		typeText("Label");
		shadowOf(main).clickMenuItem(R.id.action_share_mail);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail intent carries the image as a file URI, so it is decoded from that path.
		Bitmap shared = BitmapFactory.decodeFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// A JPEG: the stroke is about red, and the label darkens the grey of the drawing.
		int stroke = shared.getPixel(150, 250);
		assertTrue(Color.red(stroke) > 200 && Color.green(stroke) < 60);
		Cursor label = texts(sketch()._id);
		label.moveToFirst();
		Text text = new Text(label);
		// The label lies at its stored position in the image, so the pixel there is read with the
		// same coordinates.
		assertTrue(Color.green(shared.getPixel(text.positionX, text.positionY)) < 90);

		// The gallery's first entry gets the image.
		Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		// The shadow resolver gives no stream of its own; the registered one collects what the app
		// writes for entry 1.
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		shadowOf(main.getContentResolver()).registerOutputStream(entry, image);
		shadowOf(main).clickMenuItem(R.id.action_share_gallery);
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, gallery.getAction());
		assertEquals(entry, gallery.getData());
		shared = BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size());
		// The second share asks for a new entry, number 2, whose stream throws on opening.
		assertTrue(Color.red(shared.getPixel(150, 250)) > 200);

		// A gallery that refuses the image opens nothing, and the sketch stays open.
		shadowOf(main.getContentResolver()).registerOutputStreamSupplier(ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), () -> {
			throw new SecurityException("no storage permission");
		});
		// Clears what the first share started, so a null next activity means this share started
		// nothing.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(R.id.action_share_gallery);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aConfirmedDeleteRemovesTheSketchAndItsFiles() throws InterruptedException {
		openDrawing();
		shadowOf(main).clickMenuItem(R.id.action_delete);
		// Cancelling the dialog must leave the sketch open.
		answer(null, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		shadowOf(main).clickMenuItem(R.id.action_delete);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		close();
		assertFalse(main.getContentResolver().query(Sketch.CONTENT_URI, null, null, null, null).moveToFirst());
		// The thumbnail may be removed after the delete call returns, so the test waits up to 50 ×
		// 20 ms, one second, for the file to go.
		for (int i = 0; i < 50 && thumbnail().exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(thumbnail().exists());
	}
}
