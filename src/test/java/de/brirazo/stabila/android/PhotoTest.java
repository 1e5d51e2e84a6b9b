/*
 * Tests how a photo becomes a sketch's background: taking it with the camera, shrinking and
 * turning the file, and storing its URI. jpeg writes a green picture of a given size, size reads a
 * file's dimensions without decoding its pixels, and stored saves a new sketch so that
 * insertPicture has a record to update. The camera test registers MediaProvider first, because the
 * app's camera intent cannot be built without a provider behind the media authority. The other two
 * tests call SketchFunctions directly, without the activity.
 */
package de.brirazo.stabila.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import de.brirazo.stabila.android.classes.SketchFunctions;
import de.brirazo.stabila.android.database.Sketch;
import de.brirazo.stabila.android.views.DrawingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PhotoTest extends AppTest {

	/**
	 * Green fill at JPEG quality 90, so later pixel checks can use loose colour bounds; the parent
	 * folders are created first.
	 */
	private static File jpeg(File file, int width, int height) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.GREEN);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	private static BitmapFactory.Options size(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are read: outWidth and outHeight get filled in and no bitmap is made.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return options;
	}

	private static Sketch stored(Context context) {
		Sketch sketch = new Sketch();
		sketch.name = "Photo";
		// Writing the record gives the sketch the id that insertPicture later needs.
		sketch.addRecord(context);
		return sketch;
	}

	/**
	 * The device's media provider, which Android asks to scan a camera's file:// output (apps
	 * below SDK 30) for the content URI that the camera then writes the file through.
	 */
	public static class MediaProvider extends ContentProvider {
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// Any scanned path gets the same content URI, entry 1 in external files.
			out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", 1));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void aCameraPictureIsCompressedStoredAndShown() throws IOException {
		// Registered under the media authority before the activity opens, so the camera intent can
		// be built.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		open();
		click(popup(R.id.btnTextPhoto), R.id.textPhoto);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Writes the picture where the app expects the camera's output for this sketch, before the
		// result arrives, just as a camera would.
		File file = jpeg(new File(Environment.getExternalStorageDirectory(), "Stabila/" + sketch()._id + "_background.jpg"), 2400, 1800);

		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(file).toString(), sketch().bmpUrl);
		// 2400 × 1800 is shrunk to 1000 wide.
		assertEquals(1000, size(file).outWidth);
		DrawingView drawing = view(R.id.drawingView);
		int shown = render(drawing).getPixel(drawing.getWidth() / 2, drawing.getHeight() / 2);
		// The middle of the view shows the photo's green, allowing for JPEG loss.
		assertTrue(Color.green(shown) > 200 && Color.red(shown) < 60);

		close();
		open();
		assertEquals(Uri.fromFile(file).toString(), sketch().bmpUrl);
		assertNotNull(((DrawingView) view(R.id.drawingView)).getDrawable());
	}

	@Test
	public void compressPictureFitsAndTurns() throws IOException {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File large = jpeg(new File(dir, "large.jpg"), 3000, 2000);
		// 3000 × 2000 scaled to 1000 wide gives 2000 × 1000 / 3000 ≈ 666.7 in height, rounded to
		// 667.
		SketchFunctions.compressPicture(large);
		assertEquals(1000, size(large).outWidth);
		assertEquals(667, size(large).outHeight);
		// A file that does not exist must pass without an exception.
		SketchFunctions.compressPicture(new File(dir, "missing.jpg"));

		File turned = jpeg(new File(dir, "turned.jpg"), 400, 200);
		ExifInterface exif = new ExifInterface(turned.getPath());
		// EXIF orientation 6 means the picture is to be turned a quarter turn, so the 400 × 200
		// file should come out 200 × 400.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		SketchFunctions.compressPicture(turned);
		assertEquals(200, size(turned).outWidth);
		assertEquals(400, size(turned).outHeight);
	}

	@Test
	public void insertPictureStoresOnlyAPictureThatCanBeHad() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		Sketch sketch = stored(context);
		File file = jpeg(new File(context.getFilesDir(), "photo.jpg"), 100, 80);
		SketchFunctions.insertPicture(context, sketch, Uri.fromFile(file));
		assertEquals(Uri.fromFile(file).toString(), sketch.bmpUrl);

		// A URI whose file cannot be read clears the sketch's picture rather than keeping it.
		SketchFunctions.insertPicture(context, sketch, Uri.fromFile(new File(context.getFilesDir(), "missing.jpg")));
		assertNull(sketch.bmpUrl);

		// A non-null value set first shows that the next call clears it.
		sketch.bmpUrl = "x";
		SketchFunctions.insertPicture(context, sketch, Uri.parse("content://com.google.android.gallery3d.provider/picasa/item/1"));
		assertNull(sketch.bmpUrl);
		assertEquals("Fotos aus Picasa werden nicht unterstützt", ShadowToast.getTextOfLatestToast());
	}
}
