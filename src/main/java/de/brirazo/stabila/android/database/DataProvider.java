/*
 * Content provider that serves the Sketch and Text tables of one SQLite database through URIs
 * under Sketch.AUTHORITY. The static UriMatcher maps each table name to a collection code and
 * table/# to a single-row code. Every provider method switches on that code and takes the row id
 * from path segment 1. DatabaseHelper creates both tables through their static createTable methods
 * and drops and recreates them on a version change. Changes notify observers of the URI passed in,
 * and query registers that URI on its cursor so the cursor sees those notifications.
 */
package de.brirazo.stabila.android.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import de.brirazo.stabila.android.classes.JQuery;

public class DataProvider extends ContentProvider  {
	
	  private static final String TAG = "DataProvider";
	  public static final String DATABASE_NAME = "stabila.db";
	  private static final int DATABASE_VERSION = 2;
	  private static final int OLD_PRODUCTION_VERSION = 0;
	  private static final UriMatcher sUriMatcher;	
  
	private SQLiteOpenHelper mOpenHelper;
	
	private static final int SketchTable = 0;
	private static final int SketchTable_ID = 1;
	private static final int TextTable = 2;
	private static final int TextTable_ID = 3;

	
	/**
	 * Row cap passed as the LIMIT clause of every query, single-row URIs included. It is a
	 * non-final static, so a change applies to all later queries.
	 */
	public static int LIMIT = 100;

	
	
	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}	
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		switch (sUriMatcher.match(uri)) {
			case SketchTable:
				qb.setTables(Sketch.TABLE_NAME);
				break;
			case SketchTable_ID:
				qb.setTables(Sketch.TABLE_NAME);
				// For Sketch/5 the path segments are [Sketch, 5], so this adds _id=5. The #
				// pattern only matches digits, and appendWhere is ANDed with the caller's
				// selection.
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case TextTable:
				qb.setTables("Text");
				break;
			case TextTable_ID:
				qb.setTables("Text");
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
		}
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, String.valueOf(LIMIT));
		if (c != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}	

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		
			case SketchTable:
				count = db.delete(Sketch.TABLE_NAME, where, whereArgs);
				break;
			case SketchTable_ID:
				// For a single-row URI the caller's where and whereArgs are replaced, so only the
				// row with that id is deleted.
				String id = uri.getPathSegments().get(1);
				where = "_id=?";
				whereArgs = new String[]{id};
				count = db.delete(Sketch.TABLE_NAME, where, whereArgs);
				break;
			case TextTable:
				count = db.delete("Text", where, whereArgs);
				break;
			case TextTable_ID:
				String id2 = uri.getPathSegments().get(1);
				where = "_id=?";
				whereArgs = new String[]{id2};
				count = db.delete("Text", where, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI - delete" + uri);
		}
		// Observers are notified only when rows were actually removed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
		
	@Override
	public String getType(Uri uri) {
		String type = null;
		int match = sUriMatcher.match(uri);
		switch (match) {
			case SketchTable:
				type = Sketch.CONTENT_TYPE;
				break;
			case SketchTable_ID:
				type = Sketch.CONTENT_ITEM_TYPE;
				break;
			case TextTable:
				type = "vnd.android.cursor.dir/vnd.de.ffuf.stabila.android.Text";
				break;
			case TextTable_ID:
				type = "vnd.android.cursor.item/vnd.de.ffuf.stabila.android.Text";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI - getType" + uri);
		}
		return type;
	}	
	
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int match = sUriMatcher.match(uri);
		Uri resultUri;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = -1;
		switch (match) {			
			case SketchTable:
				// db.insert returns -1 on failure, which breaks out to the SQLException below. The
				// result URI is built from the table's CONTENT_URI, while the notification goes to
				// the URI passed in.
				rowId = db.insert(Sketch.TABLE_NAME, null, initialValues);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(Sketch.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(uri, null);
					return resultUri;
				}
				break;
				
			case TextTable:
				rowId = db.insert("Text", null, initialValues);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(Text.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(uri, null);
					return resultUri;
				}
				break;

			// Single-row URIs are rejected, since a row can only be inserted into a collection.
			default:
				throw new IllegalArgumentException("Unknown URI  - insert " + uri);
		}

		throw new SQLException("Failed to insert row into " + uri);
	}	


	@Override
	public int update(Uri uri, ContentValues contentValues, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int rowsUpdated;		
		switch (sUriMatcher.match(uri)) {
			case SketchTable_ID:	
				String sketchId = uri.getPathSegments().get(1);
				// Only single-row URIs reach here; where and whereArgs are not used, and the row
				// is chosen by the id from the path. Observers are notified even when no row
				// changed.
				rowsUpdated = db.update(Sketch.TABLE_NAME, contentValues, Sketch.Columns._ID + "=" + sketchId, null);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case TextTable_ID:	
				String textId = uri.getPathSegments().get(1);
				rowsUpdated = db.update("Text", contentValues, Sketch.Columns._ID + "=" + textId, null);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI  - update " + uri);
		}

		return rowsUpdated;
	}
	
	

	/**
	 * The provider creates it in onCreate, and the database is only opened on the first
	 * getReadableDatabase or getWritableDatabase call. The context is kept for the createTable
	 * methods.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		private Context mContext;
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}
		  @Override
		  public void onOpen(SQLiteDatabase db) {
		      super.onOpen(db);
		      // SQLite has foreign key checks off by default, so they are switched on for each
		      // writable connection.
		      if (!db.isReadOnly()) {
		    	  // Enable foreign key constraints
		    	  db.execSQL("PRAGMA foreign_keys=ON;");
		      }
		  }		
		
		@Override
		public void onCreate(SQLiteDatabase db){
			Sketch.createTable(db, mContext);
			Text.createTable(db, mContext);
		}
		
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			JQuery.d("Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");	
		  	// An upgrade from any older version drops both tables with all their rows and rebuilds
		  	// them empty.
		  	db.execSQL("DROP TABLE IF EXISTS Sketch");
		  	db.execSQL("DROP TABLE IF EXISTS Text");
 			onCreate(db);			
		}
	}
	
	
	static {
		// Unknown URIs give NO_MATCH, which delete, getType, insert and update turn into
		// IllegalArgumentException.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(Sketch.AUTHORITY, Sketch.TABLE_NAME, SketchTable);
		sUriMatcher.addURI(Sketch.AUTHORITY, Sketch.TABLE_NAME + "/#", SketchTable_ID);
		
		sUriMatcher.addURI(Sketch.AUTHORITY, "Text", TextTable);
		sUriMatcher.addURI(Sketch.AUTHORITY, "Text/#", TextTable_ID);
	}
	

	
}
