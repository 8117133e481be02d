/*
 * Contract for undoable sprite actions: undo and redo return the affected bounds.
 */
package com.samsung.sdraw;

import android.graphics.RectF;

interface SpriteCommand {
	public RectF undo();
	public RectF redo();
	public boolean contains(AbstractSprite sprite);
	public void notifyRedoEvent();
	public void notifyUndoEvent();
}
