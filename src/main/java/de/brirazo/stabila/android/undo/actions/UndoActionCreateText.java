/*
 * Takes a label's creation back: undo deletes the row at the label's _id, so the Text passed in
 * must already be stored.
 */
package de.brirazo.stabila.android.undo.actions;

import android.content.Context;

import de.brirazo.stabila.android.database.Text;
import de.brirazo.stabila.android.undo.UndoAction;

/**
 * Its undo deletes the text's record again.
 */
public class UndoActionCreateText extends UndoAction {

	public UndoActionCreateText(Context context, int sketchId, Text text) {
		super(context, text);
	}

	@Override
	public void undo() {
		text.deleteRecord(context);
	}
}
