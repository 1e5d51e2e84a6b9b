package de.brirazo.stabila.android.classes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Lays a text out in lines with a paint and draws them.
 */
public class TextRect {

	private final Paint paint;
	private final ArrayList<String> lines = new ArrayList<String>();
	private float lineHeight;

	public TextRect(Paint paint) {
		this.paint = paint;
	}

	/**
	 * Breaks the text at its line breaks and, where maxWidth > 0, wraps a wider line at its last
	 * space that fits (or mid-word where none does). Lines past maxHeight are left out, the first
	 * one always stays. Returns the box of the laid-out text centred on (x, y).
	 */
	public RectF prepare(String text, int maxWidth, int maxHeight, float x, float y) {
		lines.clear();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		lineHeight = metrics.descent - metrics.ascent;

		for (String rest : text.split("\n", -1)) {
			while (maxWidth > 0 && rest.length() > 1 && paint.measureText(rest) > maxWidth) {
				int end = paint.breakText(rest, true, maxWidth, null);
				int space = rest.lastIndexOf(' ', end);
				end = space > 0 ? space : Math.max(end, 1);
				lines.add(rest.substring(0, end));
				rest = rest.substring(end).trim();
			}
			lines.add(rest);
		}
		while (maxHeight > 0 && lines.size() > 1 && lines.size() * lineHeight > maxHeight) {
			lines.remove(lines.size() - 1);
		}

		float width = 0;
		for (String line : lines) {
			width = Math.max(width, paint.measureText(line));
		}
		float height = lines.size() * lineHeight;
		return new RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
	}

	/**
	 * Draws the lines last prepared with their top-left corner at (left, top).
	 */
	public void draw(Canvas canvas, float left, float top) {
		float baseline = top - paint.getFontMetrics().ascent;
		for (String line : lines) {
			canvas.drawText(line, left, baseline, paint);
			baseline += lineHeight;
		}
	}
}
