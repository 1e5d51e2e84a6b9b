package de.brirazo.stabila.android.undo.actions;

import android.content.Context;

import de.brirazo.stabila.android.database.Text;
import de.brirazo.stabila.android.undo.UndoAction;

/**
 * Made before the text moves; its undo puts the text back where it stood then.
 */
public class UndoActionMoveText extends UndoAction {

	private final int positionX;
	private final int positionY;

	public UndoActionMoveText(Context context, int sketchId, Text text) {
		super(context, text);
		positionX = text.positionX;
		positionY = text.positionY;
	}

	@Override
	public void undo() {
		text.positionX = positionX;
		text.positionY = positionY;
		text.updateRecord(context);
	}
}
