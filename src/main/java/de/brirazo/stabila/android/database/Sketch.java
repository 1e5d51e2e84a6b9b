/*
 * Model for one row of the Sketch table, together with its schema, content URI and MIME types. A
 * Sketch can be built from a cursor, ContentValues, JSON or a Parcel, and getContentValues turns
 * it back into values for the provider. addRecord, updateRecord and deleteRecord reach
 * DataProvider through the ContentResolver and return result codes. The picture files of a sketch
 * are named after its _id, so that id ties the row to its files.
 */
package de.brirazo.stabila.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import de.brirazo.stabila.android.classes.JQuery;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Sketch extends DbTable {
	public static final String TABLE_NAME = "Sketch";

    /**
     * DataProvider registers its UriMatcher patterns under this authority, so CONTENT_URI and
     * Sketch/<id> URIs are matched there.
     */
    public static final String AUTHORITY = "com.de.ffuf.stabila.android";
    public static final Uri CONTENT_URI = 
      Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * PACKAGE is a compile-time constant, so its later declaration is fine. The value is
     * "vnd.android.cursor.dir/vnd.de.brirazo.stabila.android.Sketch".
     */
    public static final String CONTENT_TYPE = 
      "vnd.android.cursor.dir/vnd." + Sketch.PACKAGE + "." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = 
      "vnd.android.cursor.item/vnd." + Sketch.PACKAGE + "." + TABLE_NAME;
    
    /**
     * Set by addRecord to the URI returned by the insert.
     */
    private Uri uri;
    
    public static final String PACKAGE = "de.brirazo.stabila.android";    
    public static final Parcelable.Creator<Sketch> CREATOR = new Parcelable.Creator<Sketch>() {
        @Override
        public Sketch createFromParcel(Parcel in) {
            return new Sketch(in);
        }
        @Override
        public Sketch[] newArray(int size) {
            return new Sketch[size];
        }
    };
    
	/**
	 * _id is INTEGER PRIMARY KEY, so it aliases the rowid and an insert without _id gets a new
	 * one. IF NOT EXISTS lets the call repeat without error.
	 */
	public static final void createTable(SQLiteDatabase db, Context context){
		db.execSQL( "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("
				+ Columns._ID+ " INTEGER PRIMARY KEY," 
				+ Columns.BMPURL+ " STRING," 				
				+ Columns.NAME+ " STRING," 
				+ Columns.CREATED+ " INTEGER," 
				+ Columns.MODIFIED+ " INTEGER" 
				+ " );");
	}
	
	
    /**
     * 0 means not yet stored: getContentValues then leaves it out, so SQLite assigns the id.
     */
    public int _id;
    public String bmpUrl;
    public String name;
    public String created;
    public String modified;
   
    public Sketch(){    	
    }
	
    public Sketch(Cursor cursor){
    	_id = cursor.getInt(cursor.getColumnIndex( Columns._ID));
    	bmpUrl = cursor.getString(cursor.getColumnIndex(Columns.BMPURL));
    	name = cursor.getString(cursor.getColumnIndex(Columns.NAME));
    	created = cursor.getString(cursor.getColumnIndex(Columns.CREATED));
    	modified = cursor.getString(cursor.getColumnIndex(Columns.MODIFIED));
    }
    
    public Sketch(ContentValues values) {
		// getAsInteger returns an Integer that is unboxed here, so the values must carry an _id.
		_id = values.getAsInteger(Columns._ID);
		bmpUrl = values.getAsString(Columns.BMPURL);
		name = values.getAsString(Columns.NAME);
		created = values.getAsString(Columns.CREATED);
		modified = values.getAsString(Columns.MODIFIED);
	}

    public Sketch(JSONObject json){
    	try {
    		// _id is not read and stays 0. Keys are read in order and the first missing key ends
    		// the reads: if name is absent, bmpUrl is set and name, created and modified stay
    		// null.
    		bmpUrl = json.getString(Columns.BMPURL);
			name = json.getString(Columns.NAME);
			created = json.getString(Columns.CREATED);
			modified = json.getString(Columns.MODIFIED);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if( _id > 0)values.put(Columns._ID, _id);		
		values.put(Columns.BMPURL, bmpUrl);
		values.put(Columns.NAME, name);		
		values.put(Columns.CREATED, created);
		values.put(Columns.MODIFIED, modified);		
		return values;
	}
	
	// Parcelable innerhalb eines Bundles:
    public Sketch(Parcel in) {    	
    	// Fields are read in the order writeToParcel writes them. Changing one order without the
    	// other shifts every later field.
    	_id = in.readInt();    	
    	bmpUrl = in.readString(); 
		name = in.readString();
		created = in.readString();
		modified = in.readString();
    }
	@Override
	public int describeContents() { 
        return 0;
    }
	@Override
	public void writeToParcel(Parcel out, int flags) {
    	out.writeInt(_id);
    	out.writeString(bmpUrl);    	
		out.writeString(name);
		out.writeString(created);
		out.writeString(modified);
    }

	
	public static String[] getStringArray(ContentValues values){
		// Values come in column order _id, bmpUrl, name, created, modified, and an absent key
		// gives null.
		String[] str = new String[]{
		   	values.getAsString(Columns._ID),
			values.getAsString(Columns.BMPURL),
			values.getAsString(Columns.NAME),
			values.getAsString(Columns.CREATED),
			values.getAsString(Columns.MODIFIED)
		};		
		return str;
	}

	// Result codes: 1 = success, 2 = error, 3 = not valid
	@Override
	public int addRecord(Context context) {
		// Starts at 2, so any exception, which is swallowed, returns the error code.
		int result = 2;
		try {
			if (validate(context)) {
				created = getNowDate();
				// A new record gets a created time but no modified time.
				this.modified = null;				
				uri = context.getContentResolver().insert(Sketch.CONTENT_URI, getContentValues());
				// The new id is the last path segment of the returned URI, e.g. .../Sketch/7 gives
				// 7. A failed insert throws and ends in result 2.
				_id = Integer.parseInt( uri.getLastPathSegment());
				// Removes any files already lying under the new id, on a background thread.
				deleteAllTheFiles(context);
				result = 1;
			} else {
				result = 3;
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	@Override
	public int updateRecord(Context context) {
		int result;
		try {
			if (validate(context)) {
				modified = getNowDate();
				// The update targets Sketch/<_id>, so _id must be the id of a stored row. modified
				// is set before the values are built, so it is saved too.
				Uri sketchUri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(_id));
				context.getContentResolver().update(sketchUri, getContentValues(), null, null);
				result = 1;
			} else {
				result = 3;
			}
		} catch (Exception e) {
			JQuery.e(e);
			result = 2;
		}
		return result;
	}

	
	@Override
	public int deleteRecord(Context context) {
		int result; 
		try {
			if (validate(context)) {
				// created and modified change on this object only, since the row is deleted right
				// after.
				String now = getNowDate();
				created = now;
				modified = now;
				// The deletion runs on its own thread and is not awaited, so it may still be
				// running when this method returns.
				deleteAllTheFiles(context);
				Uri sketchUri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(_id));
				int count = context.getContentResolver().delete(sketchUri, null, null);
				JQuery.e( "delete Sketch: "+ count);
				result = 1;
			}
			else {
				result = 3;
			}
		}
		catch (Exception e) {
			JQuery.e(e);
			result = 2;
		}
		return result;
	}
	
	private void deleteAllTheFiles(final Context context){
		// The runnable reads _id when it runs, not when it is started. It deletes the background
		// picture and the thumbnail in a Stabila folder on external storage, plus the scribble and
		// temp scribble in the files directory, and only logs each result.
		new Thread( new Runnable() {		
			@Override
			public void run() {
				final String dir = Environment.getExternalStorageDirectory()+File.separator+"Stabila"+File.separator;
				JQuery.d("deleting background: "+ _id+" -- "+new File( dir  + _id + "_background.jpg").delete());
				JQuery.d("deleting pdf: "+ _id+" -- "+getScribble(context).delete());
				JQuery.d("deleting csv: "+ _id+" -- "+getTempScribble(context).delete());
				JQuery.d("deleting thumbnail: "+ _id+" -- "+new File(dir  + _id + ".jpg").delete());
			}			
		}).start();
	}

	@Override
	public boolean validate(Context context) {
		// Always true here, so the record methods in this class never return 3.
		return true;
	}
	
	/**
	 * Files in the app's files directory named by _id: with _id 7 these are 7.jpg, 7_sketch.jpg
	 * and 7_sketch_temp.jpg.
	 */
	public File getImage(Context context){
		return new File(context.getFilesDir(), _id + ".jpg");
	}	
	public File getScribble(Context context) {
		return new File(context.getFilesDir(), _id + "_sketch.jpg");
	}
	public File getTempScribble(Context context) {
		return new File(context.getFilesDir(), _id + "_sketch_temp.jpg");
	}	
	
	/**
	 * _ID comes from BaseColumns, and the private constructor keeps the class a holder of column
	 * names.
	 */
	public static class Columns implements BaseColumns {
		private Columns() {
		}
		
		public static final String BMPURL = "bmpUrl";
		public static final String NAME = "name";		
		public static final String CREATED = "created";
		public static final String MODIFIED = "modified";		
	}
}
