package de.brirazo.stabila.android.classes;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.androidquery.AbstractAQuery;

/**
 * The app's AQuery, with its logging and bitmap helpers.
 */
public class JQuery extends AbstractAQuery<JQuery> {

	private static final String TAG = "Stabila";

	public JQuery(Activity act) {
		super(act);
	}

	public JQuery(View root) {
		super(root);
	}

	public static void e(Throwable e) {
		Log.e(TAG, Log.getStackTraceString(e));
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	/**
	 * Decodes the file with the largest power-of-two sample size that still keeps it at least
	 * reqWidth x reqHeight; null when the file can't be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The picture's size, read from its bounds alone, for a file:// URL.
	 */
	public static Rect getFileDimensions(String fileUrl, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(Uri.parse(fileUrl).getPath(), options);
		return new Rect(0, 0, options.outWidth, options.outHeight);
	}
}
