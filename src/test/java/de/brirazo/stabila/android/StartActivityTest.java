/*
 * Tests the start activity: that it opens a sketch already stored, and that a delete result from
 * the main activity finishes it and removes the sketch.
 */
package de.brirazo.stabila.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import de.brirazo.stabila.android.database.Sketch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartActivityTest extends AppTest {

	@Test
	public void opensTheStoredSketch() {
		Sketch stored = new Sketch();
		stored.name = "Garden";
		// The first record in an empty table gets id 1.
		assertEquals(1, stored.addRecord(RuntimeEnvironment.getApplication()));

		open();

		assertEquals(stored._id, sketch()._id);
		assertEquals("Garden", sketch().name);
	}

	@Test
	public void deleteResultRemovesTheSketch() {
		open();
		// A result of OK with a "delete" extra set to true is how the main activity asks for its
		// sketch to be removed.
		shadowOf(start.get()).receiveResult(main.getIntent(), Activity.RESULT_OK, new Intent().putExtra("delete", true));

		assertTrue(start.get().isFinishing());
		assertFalse(main.getContentResolver().query(Sketch.CONTENT_URI, null, null, null, null).moveToFirst());
	}
}
