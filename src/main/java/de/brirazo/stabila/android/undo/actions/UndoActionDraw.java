package de.brirazo.stabila.android.undo.actions;

import android.content.Context;

import de.brirazo.stabila.android.undo.UndoAction;

/**
 * A stroke on the drawing. The stroke itself is taken back by DrawingView.undo(), which
 * MainActivity calls when UndoManager hands this action back.
 */
public class UndoActionDraw extends UndoAction {

	public UndoActionDraw(Context context, int sketchId) {
		super(context, null);
	}

	@Override
	public void undo() {
	}
}
