package de.brirazo.stabila.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.androidquery.util.AQUtility;

import de.brirazo.stabila.android.classes.JQuery;
import de.brirazo.stabila.android.classes.SketchFunctions;
import de.brirazo.stabila.android.database.Sketch;
import de.brirazo.stabila.android.undo.UndoManager;
import de.brirazo.stabila.android.undo.actions.UndoActionDraw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the sketch's photo (setImageBitmap) and, in a layer over it, the drawing: the saved
 * scribble and the strokes drawn since, each with the paint it was drawn with.
 */
public class DrawingView extends ImageView {

	public enum DashStyle {
		NORMAL, DASHED, DOTTED
	}

	private static final int THUMBNAIL_WIDTH = 200;

	private final Paint paint = new Paint();
	private DashStyle dashStyle = DashStyle.NORMAL;
	private boolean eraser;
	private Sketch sketch;
	private Bitmap scribble;
	private Bitmap layer;
	private final ArrayList<Path> paths = new ArrayList<Path>();
	private final ArrayList<Paint> paints = new ArrayList<Paint>();
	/** A stroke is under the finger: it is drawn over the layer until it ends. */
	private boolean stroking;

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.RED);
		setWidth(5);
	}

	public Paint getPaint() {
		return paint;
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setWidth(int dp) {
		paint.setStrokeWidth(AQUtility.dip2pixel(getContext(), dp));
	}

	public DashStyle getDashStyle() {
		return dashStyle;
	}

	public void setDashStyle(DashStyle dashStyle) {
		this.dashStyle = dashStyle;
	}

	public boolean getEraser() {
		return eraser;
	}

	public void setEraser(boolean eraser) {
		this.eraser = eraser;
	}

	public void setSketch(Sketch sketch) {
		this.sketch = sketch;
	}

	/**
	 * The saved drawing; null when nothing was drawn yet.
	 */
	public void setScribble(Bitmap scribble) {
		this.scribble = scribble;
		drawLayer();
		invalidate();
	}

	/**
	 * Takes the newest stroke back.
	 */
	public void undo() {
		if (!paths.isEmpty()) {
			paths.remove(paths.size() - 1);
			paints.remove(paints.size() - 1);
			drawLayer();
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The saved drawing is brought back once the view knows its size.
		if (oldw == 0 && sketch != null) {
			SketchFunctions.loadSketch(this, sketch);
		} else {
			drawLayer();
		}
	}

	/**
	 * A copy of the current paint for a new stroke: dashed or dotted as chosen, and clearing the
	 * layer in eraser mode.
	 */
	private Paint strokePaint() {
		Paint p = new Paint(paint);
		float width = paint.getStrokeWidth();
		if (dashStyle == DashStyle.DASHED) {
			p.setPathEffect(new DashPathEffect(new float[] { 3 * width, 2 * width }, 0));
		} else if (dashStyle == DashStyle.DOTTED) {
			p.setPathEffect(new DashPathEffect(new float[] { 1, 2 * width }, 0));
		}
		if (eraser) {
			p.setPathEffect(null);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		return p;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				Path path = new Path();
				path.moveTo(x, y);
				paths.add(path);
				paints.add(strokePaint());
				stroking = true;
				break;
			case MotionEvent.ACTION_MOVE:
				paths.get(paths.size() - 1).lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				paths.get(paths.size() - 1).lineTo(x, y);
				stroking = false;
				new Canvas(layer).drawPath(paths.get(paths.size() - 1), paints.get(paints.size() - 1));
				UndoManager.add(new UndoActionDraw(getContext(), sketch._id));
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}

	/**
	 * Draws the saved drawing and the finished strokes into the layer, anew after a change other
	 * than a stroke's end.
	 */
	private void drawLayer() {
		layer.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(layer);
		if (scribble != null) {
			canvas.drawBitmap(scribble, null, new Rect(0, 0, layer.getWidth(), layer.getHeight()), null);
		}
		for (int i = 0; i < paths.size() - (stroking ? 1 : 0); i++) {
			canvas.drawPath(paths.get(i), paints.get(i));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (layer != null) {
			// The stroke under the finger goes into an offscreen layer with the drawing, so that
			// the eraser clears the drawing and not the photo.
			int saved = stroking ? canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG) : canvas.save();
			canvas.drawBitmap(layer, 0, 0, null);
			if (stroking) {
				canvas.drawPath(paths.get(paths.size() - 1), paints.get(paints.size() - 1));
			}
			canvas.restoreToCount(saved);
		}
	}

	/**
	 * Stores the drawing, transparent where nothing is drawn, and finishes the activity.
	 */
	public void handleBackPressed(Activity activity) {
		if (layer != null) {
			write(layer, Bitmap.CompressFormat.PNG, sketch.getScribble(getContext()));
		}
		activity.finish();
	}

	/**
	 * Writes a small JPEG of the photo with the drawing to <external storage>/Stabila/<id>.jpg.
	 */
	public void createThumbnail() {
		if (getWidth() == 0) {
			return;
		}
		Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bmp));
		int height = THUMBNAIL_WIDTH * getHeight() / getWidth();
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Stabila",
				sketch._id + ".jpg");
		file.getParentFile().mkdirs();
		write(Bitmap.createScaledBitmap(bmp, THUMBNAIL_WIDTH, height, true), Bitmap.CompressFormat.JPEG, file);
	}

	private static void write(Bitmap bmp, Bitmap.CompressFormat format, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(format, 90, out);
			out.close();
		} catch (IOException e) {
			JQuery.e(e);
		}
	}
}
