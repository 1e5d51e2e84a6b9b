package de.brirazo.stabila.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import de.brirazo.stabila.android.database.Sketch;

/**
 * The launcher: opens the newest sketch, or a new one when there is none, in MainActivity and
 * deletes it when MainActivity hands back "delete".
 */
public class StartActivity extends Activity {

	private Sketch sketch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor cursor = getContentResolver().query(Sketch.CONTENT_URI, null, null, null, Sketch.Columns._ID + " DESC");
		if (cursor.moveToFirst()) {
			sketch = new Sketch(cursor);
		} else {
			sketch = new Sketch();
			sketch.name = getString(R.string.new_sketch);
			sketch.addRecord(this);
		}
		cursor.close();
		startActivityForResult(new Intent(this, MainActivity.class).putExtra("sketch", sketch), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null && data.getBooleanExtra("delete", false)) {
			sketch.deleteRecord(this);
		}
		finish();
	}
}
