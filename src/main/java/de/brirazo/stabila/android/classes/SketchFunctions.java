/*
 * Static helpers that move pictures between storage, a Sketch record and a DrawingView.
 * compressPicture rewrites an image file in place as a bounded, upright JPEG. loadPicture and
 * loadSketch decode a picked picture or the sketch's scribble file into the view, bounded by
 * 1400x1200. insertPicture checks a picked URI, keeps it in sketch.bmpUrl and saves the record
 * through Sketch.updateRecord. loadPicture and insertPicture share the same URI rewriting and
 * scheme checks.
 */
package de.brirazo.stabila.android.classes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import de.brirazo.stabila.android.database.Sketch;
import de.brirazo.stabila.android.views.DrawingView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SketchFunctions {
	

	/**
	 * Rewrites the file in place. Every IOException is logged and swallowed, so callers get no
	 * signal, and a failure before the output stream is opened leaves the original file untouched.
	 */
	public static void compressPicture(File file) {
		try {
			Bitmap bitmap = JQuery.decodeSampledBitmapFromFile(file.getPath(), 1000, 800);
			// A file that can't be decoded stays as it is.
			if (bitmap == null)
				return;
			// The sampled picture is still at least 1000x800, so it is scaled down to fit.
			float scale = Math.min(1000f / bitmap.getWidth(), 800f / bitmap.getHeight());
			// Example: a sampled 2000x1200 bitmap gives scale min(0.5, 0.667) = 0.5 and becomes
			// 1000x600, while a bitmap already within 1000x800 gives a scale of 1 or more and is
			// kept as it is.
			if (scale < 1)
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
						Math.round(bitmap.getHeight() * scale), true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
			// EXIF is read from the file still on disk, before it is overwritten. A read failure
			// only skips the rotation, and compression still goes ahead.
			try {
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			    int orientation = exif.getAttributeInt("Orientation", 1);
			    // Orientation 6 means the stored pixels are turned, so they are rotated 90 degrees
			    // clockwise after scaling: a 1000x600 result becomes 600x1000. Other orientation
			    // values are left as they are.
			    if (orientation == 6){
			    	Matrix matrix = new Matrix(); 
					matrix.postRotate(90);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			    }
			} catch (IOException e) {
				JQuery.e(e);
			}				
			// The JPEG is built fully in memory before the file is opened, because opening a
			// FileOutputStream truncates the file. compress writes no EXIF, so the rotation now
			// lives in the pixels and a second run does not rotate again.
			bitmap.compress(Bitmap.CompressFormat.JPEG,90, stream);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(stream.toByteArray());
			fos.close();
		} catch (IOException e) {
			JQuery.e(e);
		}		
	}
	
	
	/**
	 * Shows a picked picture as the view's image. A content URI is resolved to a file path through
	 * the media DATA column, and a file URI is used directly. Other schemes, a query with no rows
	 * or a missing file leave the view unchanged.
	 */
	public static void loadPicture(Context context, Uri uri, DrawingView dv, Sketch sketch){		
		// Turns an encoded colon into a path separator, e.g. a URI ending in image%3A42 becomes
		// one ending in image/42, before the scheme checks and the query.
		uri = Uri.parse(uri.toString().replace("%3A", "/"));
		JQuery.e("load path: "+uri);
		if (uri.toString().startsWith("content:/")){			
			Cursor cur = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
    		// moveToFirst comes before getString(0) so the first row is read; column 0 is DATA,
    		// the only projected column.
    		cur.moveToFirst();
			if (cur.getCount() > 0) {
				File file = new File(cur.getString(0));				
				Bitmap bmp= JQuery.decodeSampledBitmapFromFile(file.getPath(), 1400, 1200);
	        	dv.setImageBitmap(bmp);
			}
			cur.close();
		} 
		else if (uri.toString().startsWith("file://")){
			if (new File(uri.getPath()).exists()){
				Bitmap bmp= JQuery.decodeSampledBitmapFromFile(uri.getPath(), 1400, 1200);				
				dv.setImageBitmap(bmp);	
			}
		}
	}

	
	/**
	 * Decodes the scribble file named after the sketch's _id in the app's files directory, so the
	 * sketch must already carry its id.
	 */
	public static void loadSketch(DrawingView dv, Sketch sketch){
		File file = sketch.getScribble(dv.getContext());						
		Bitmap bmp = JQuery.decodeSampledBitmapFromFile(file.getPath(), 1400, 1200);
		dv.setScribble(bmp);
	}

	
	/**
	 * Records a picked picture on the sketch and saves it with updateRecord, which updates by _id,
	 * so the sketch needs a stored row. URIs of any other scheme change nothing.
	 */
	public static void insertPicture(Context context, Sketch sketch, Uri uri){			
		uri = Uri.parse(uri.toString().replace("%3A", "/"));
		JQuery.e("path: "+uri);
		if (uri.toString().startsWith("content:/")){
			// URIs containing "picasa" are refused: bmpUrl is cleared and saved, and the user sees
			// a long toast.
			if (uri.toString().contains("picasa")){
				sketch.bmpUrl = null;
				sketch.updateRecord(context);
				Toast.makeText(context,"Fotos aus Picasa werden nicht unterstützt", Toast.LENGTH_LONG).show();	
			}else{
		    	// bmpUrl is set before the lookup and cleared again if the resolver returns no
		    	// row, so only a URI that resolves stays stored.
		    	sketch.bmpUrl = uri.toString();
				Cursor cur = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
				cur.moveToFirst();
				if (cur.getCount() == 0) {
					sketch.bmpUrl = null;
					sketch.updateRecord(context);
				} 
				else {					
					sketch.updateRecord(context);
				}        	    
				cur.close();
			}			 
		} 
		else if (uri.toString().startsWith("file://")){
			if (!new File(uri.getPath()).exists()){
				sketch.bmpUrl = null;
				sketch.updateRecord(context);
			} else {
				sketch.bmpUrl = uri.toString();
				// The dimensions are only read for the debug log; the stored value is the URI
				// string.
				Rect size = JQuery.getFileDimensions(sketch.bmpUrl, 2000, 2000);
				JQuery.d( "dimensions: "+ size.toShortString() );
				sketch.updateRecord(context);
			}
		}
	}
}
