package de.brirazo.stabila.android.undo;

import android.content.Context;

import de.brirazo.stabila.android.database.Text;

/**
 * A step that the undo button can take back.
 */
public abstract class UndoAction {

	protected final Context context;
	protected final Text text;

	protected UndoAction(Context context, Text text) {
		this.context = context;
		this.text = text;
	}

	public abstract void undo();
}
