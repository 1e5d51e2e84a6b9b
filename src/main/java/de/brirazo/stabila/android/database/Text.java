/*
 * Maps one label of a sketch to and from its row in the Text table. The cursor constructor reads a
 * row, and getContentValues writes every column except _id; the record methods pass these values
 * through the content resolver under CONTENT_URI. _id is the key: addRecord fills it from the
 * inserted row's URI, and updateRecord and deleteRecord address the row as CONTENT_URI/_id, so
 * they only reach a label that has already been stored.
 */
package de.brirazo.stabila.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.brirazo.stabila.android.classes.JQuery;

/**
 * A text label of a sketch, a row of the Text table. Its texts go when the sketch is deleted.
 */
public class Text implements Comparable<Text> {
	public static final String TABLE_NAME = "Text";
	public static final Uri CONTENT_URI =
			Uri.parse("content://" + Sketch.AUTHORITY + "/" + TABLE_NAME);

	public static final void createTable(SQLiteDatabase db, Context context) {
		// The cascade on sketchId is what removes a sketch's labels together with the sketch row.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
				+ "_id INTEGER PRIMARY KEY,"
				+ "sketchId INTEGER REFERENCES " + Sketch.TABLE_NAME + "(_id) ON DELETE CASCADE,"
				+ "positionX INTEGER,"
				+ "positionY INTEGER,"
				+ "text STRING"
				+ " );");
	}

	public int _id;
	public int sketchId;
	public int positionX;
	public int positionY;
	public String text;

	public Text() {
	}

	public Text(Cursor cursor) {
		_id = cursor.getInt(cursor.getColumnIndex("_id"));
		sketchId = cursor.getInt(cursor.getColumnIndex("sketchId"));
		positionX = cursor.getInt(cursor.getColumnIndex("positionX"));
		positionY = cursor.getInt(cursor.getColumnIndex("positionY"));
		text = cursor.getString(cursor.getColumnIndex("text"));
	}

	private ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("sketchId", sketchId);
		values.put("positionX", positionX);
		values.put("positionY", positionY);
		values.put("text", text);
		return values;
	}

	public void addRecord(Context context) {
		try {
			Uri uri = context.getContentResolver().insert(CONTENT_URI, getContentValues());
			// The provider's URI ends in the new row id, so .../Text/7 gives _id 7. A missing or
			// non-numeric URI is caught and logged, and _id keeps its old value.
			_id = Integer.parseInt(uri.getLastPathSegment());
		} catch (Exception e) {
			JQuery.e(e);
		}
	}

	public void updateRecord(Context context) {
		context.getContentResolver().update(getUri(), getContentValues(), null, null);
	}

	public void deleteRecord(Context context) {
		context.getContentResolver().delete(getUri(), null, null);
	}

	private Uri getUri() {
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(_id));
	}

	/**
	 * Newest first: the label stored last takes the slot nearest the centre.
	 */
	@Override
	public int compareTo(Text other) {
		// Descending by _id: comparing a label with _id 3 against one with _id 7 gives 7 - 3 = 4,
		// so the label with _id 7 sorts first.
		return other._id - _id;
	}
}
