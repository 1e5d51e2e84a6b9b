/*
 * Tests the text labels over a drawing: adding, editing, deleting, dragging, undo, which sketch
 * they belong to, and how centred labels stack. Every test opens a sketch and keeps its texter
 * view; touches go to the texter's parent, as they do for strokes, so a touch that misses a label
 * must reach the drawing. first reads one stored label of a sketch or null, and slot computes the
 * heights at which centred labels are placed, which the tests compare with the stored positions.
 */
package de.brirazo.stabila.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.MotionEvent;

import com.androidquery.util.AQUtility;

import de.brirazo.stabila.android.database.Sketch;
import de.brirazo.stabila.android.database.Text;
import de.brirazo.stabila.android.undo.UndoManager;
import de.brirazo.stabila.android.undo.actions.UndoActionDraw;
import de.brirazo.stabila.android.views.TexterView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TextLabelsTest extends AppTest {

	private TexterView texter;

	private Text first(int sketchId) {
		Cursor c = texts(sketchId);
		// Null when the sketch has no labels.
		return c.moveToFirst() ? new Text(c) : null;
	}

	private int slot(int i) {
		// Slot i lies (i + 1) × 30 dp above the middle; with a height of 800 and 30 dp = 30 px,
		// slot 0 is at 370 and slot 1 at 340.
		return texter.getHeight() / 2 - (i + 1) * AQUtility.dip2pixel(main, 30);
	}

	private void tap(float x, float y) {
		// A press and a release at one point, with nothing between, count as a tap and not as a
		// drag.
		touch(layers(), MotionEvent.ACTION_DOWN, x, y);
		touch(layers(), MotionEvent.ACTION_UP, x, y);
	}

	private android.view.View layers() {
		return (android.view.View) texter.getParent();
	}

	private Text openWithText(String text) {
		open();
		texter = view(R.id.texterView);
		typeText(text);
		return first(sketch()._id);
	}

	@Test
	public void addTextShowsALabelAboveTheCentre() {
		open();
		texter = view(R.id.texterView);
		// Text of only spaces and line breaks stores no label.
		typeText("  \n ");
		assertNull(first(sketch()._id));
		typeText("Wall\nnorth");

		Text text = first(sketch()._id);
		assertEquals("Wall\nnorth", text.text);
		// A new label is put at the horizontal centre, in the first slot above the middle.
		assertEquals(texter.getWidth() / 2, text.positionX);
		assertEquals(slot(0), text.positionY);
		assertNotEquals(Color.TRANSPARENT, render(texter).getPixel(text.positionX, text.positionY));

		close();
		open();
		texter = view(R.id.texterView);
		// After reopening the label is drawn again from what was stored.
		assertNotEquals(Color.TRANSPARENT, render(texter).getPixel(text.positionX, text.positionY));
	}

	@Test
	public void tapEditsAndDeletesALabelAndUndoBringsItBack() {
		Text text = openWithText("Wall");
		tap(text.positionX, text.positionY);
		answer("Door", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Door", first(sketch()._id).text);

		tap(text.positionX, text.positionY);
		// The negative button in the edit dialog deletes the label.
		answer(null, DialogInterface.BUTTON_NEGATIVE);
		assertNull(first(sketch()._id));

		// Undo of the delete brings back the edited text, "Door", not the first text.
		undo();
		assertEquals("Door", first(sketch()._id).text);
	}

	@Test
	public void dragMovesALabelAndUndoPutsItBack() throws InterruptedException {
		Text text = openWithText("Wall");
		touch(layers(), MotionEvent.ACTION_DOWN, text.positionX, text.positionY);
		// A move counts as a drag once the finger has held the label for 100 ms.
		Thread.sleep(150);
		// A first small move of 2 px, then the real one; the label ends at the point where the
		// finger lifts, 30 right and 50 down.
		touch(layers(), MotionEvent.ACTION_MOVE, text.positionX + 2, text.positionY + 2);
		touch(layers(), MotionEvent.ACTION_MOVE, text.positionX + 30, text.positionY + 50);
		touch(layers(), MotionEvent.ACTION_UP, text.positionX + 30, text.positionY + 50);
		Text moved = first(sketch()._id);
		assertEquals(text.positionX + 30, moved.positionX);
		assertEquals(text.positionY + 50, moved.positionY);

		undo();
		Text back = first(sketch()._id);
		assertEquals(text.positionX, back.positionX);
		assertEquals(text.positionY, back.positionY);
	}

	@Test
	public void undoTakesANewLabelBack() {
		openWithText("Wall");
		undo();
		assertNull(first(sketch()._id));
	}

	@Test
	public void aTouchBesideTheLabelsReachesTheDrawing() {
		Text text = openWithText("Wall");
		ShadowAlertDialog.reset();
		// Ten pixels above the bottom, far below the label at the centre.
		tap(text.positionX, texter.getHeight() - 10);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// No dialog opened, and the newest undo action is a drawing, so the tap went to the
		// drawing.
		assertTrue(UndoManager.undo() instanceof UndoActionDraw);
	}

	@Test
	public void labelsBelongToTheirSketchAndGoWithIt() {
		Text text = openWithText("Wall");
		int first = sketch()._id;
		close();
		Sketch other = new Sketch();
		other.name = "Other";
		other.addRecord(main);
		open();
		texter = view(R.id.texterView);
		assertEquals(other._id, sketch()._id);
		// The second sketch is the one opened, and the first sketch's label is not drawn on it.
		assertEquals(Color.TRANSPARENT, render(texter).getPixel(text.positionX, text.positionY));

		Sketch deleted = new Sketch();
		deleted._id = first;
		// Deleting the first sketch takes its labels with it.
		deleted.deleteRecord(main);
		assertNull(first(first));
	}

	@Test
	public void centredLabelsStackNewestFirstAndLeaveAtTheTop() {
		open();
		texter = view(R.id.texterView);
		// One more centred label than there are slots above the middle; with a height of 800 and
		// 30 px steps, 400 / 30 + 1 = 14 labels against 13 slots.
		int count = texter.getHeight() / 2 / AQUtility.dip2pixel(main, 30) + 1;
		// A label away from the centre, stored first so it has the lowest id, which collision
		// handling must leave as it is.
		Text aside = new Text();
		aside.sketchId = sketch()._id;
		aside.positionX = 10;
		aside.positionY = 20;
		aside.text = "aside";
		aside.addRecord(main);
		for (int i = 0; i < count; i++) {
			Text text = new Text();
			text.sketchId = sketch()._id;
			text.positionX = texter.getWidth() / 2;
			text.text = "t" + i;
			text.addRecord(main);
		}
		idle(0);
		// Lays out the labels that were just stored.
		texter.handleTextCollision();
		idle(0);

		// Newest first, so the last label added comes first and the side label last.
		Cursor c = main.getContentResolver().query(Text.CONTENT_URI, null, "sketchId=" + sketch()._id, null, "_id DESC");
		// The newest labels fill the slots from the middle upwards; in the example t13 down to t1
		// take slots 0 to 12.
		for (int i = 0; slot(i) > 0; i++) {
			assertTrue(c.moveToNext());
			assertEquals("t" + (count - 1 - i), new Text(c).text);
			assertEquals(slot(i), new Text(c).positionY);
		}
		// The labels that found no slot above zero are gone, so the next row is already the side
		// label, at its old height.
		assertTrue(c.moveToNext());
		assertEquals("aside", new Text(c).text);
		assertEquals(20, new Text(c).positionY);
		assertFalse(c.moveToNext());
	}
}
