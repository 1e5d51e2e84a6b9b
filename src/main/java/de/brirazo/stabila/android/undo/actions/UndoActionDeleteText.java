/*
 * Takes a label's deletion back: undo inserts the kept Text as a new row, and addRecord gives it
 * that row's _id.
 */
package de.brirazo.stabila.android.undo.actions;

import android.content.Context;

import de.brirazo.stabila.android.database.Text;
import de.brirazo.stabila.android.undo.UndoAction;

/**
 * Its undo stores the deleted text again.
 */
public class UndoActionDeleteText extends UndoAction {

	public UndoActionDeleteText(Context context, int sketchId, Text text) {
		super(context, text);
	}

	@Override
	public void undo() {
		text.addRecord(context);
	}
}
