package de.brirazo.stabila.android.undo;

import java.util.ArrayList;

/**
 * The steps to take back, newest last.
 */
public class UndoManager {

	private static final ArrayList<UndoAction> actions = new ArrayList<UndoAction>();

	public static synchronized void add(UndoAction action) {
		actions.add(action);
	}

	/**
	 * Takes the newest step off and carries it out; null when there is none.
	 */
	public static synchronized UndoAction undo() {
		if (actions.isEmpty()) {
			return null;
		}
		UndoAction action = actions.remove(actions.size() - 1);
		action.undo();
		return action;
	}
}
