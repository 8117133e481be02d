/*
 * Keeps a text sprite's text, anchor point, size, start values and alignment from before and after
 * an edit, so that undo and redo can lay the sprite out again in either state. Each direction
 * switches to text mode, records the old bounds, lays out and moves the sprite, and then adds the
 * new bounds. It redraws that area unless the command sits in a list, and it returns the area
 * either way. The notify methods post an object-changed event whose two flags tell an undo from a
 * redo.
 */
package com.samsung.sdraw;

import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;

class TextEditCommand implements SpriteCommand, ListAwareCommand {
    private Layout.Alignment undoAlignment;
    private int undoSize;
    private Editable undoText;
    private PointF undoPoint;
    private int undoStart;
    private Layout.Alignment redoAlignment;
    private int redoSize;
    private Editable redoText;
    private PointF redoPoint;
    private int redoStart;

    public TextSprite sprite;
    public AbstractStage stage;
    private boolean isList;

    public TextEditCommand(TextSprite sprite, AbstractStage stage, Editable undoText, Editable redoText,
                           PointF undoPoint, PointF redoPoint, int undoSize, int redoSize, int undoStart, int redoStart
            , Layout.Alignment undoAlignment, Layout.Alignment redoAlignment) {
        this.sprite = sprite;
        this.stage = stage;
        this.undoText = undoText;
        this.undoPoint = new PointF(undoPoint);
        this.undoSize = undoSize;
        this.undoStart = redoStart;
        this.redoText = redoText;
        this.redoPoint = new PointF(redoPoint);
        this.redoSize = redoSize;
        this.redoStart = undoStart;
        this.undoAlignment = undoAlignment;
        this.redoAlignment = redoAlignment;
    }

    @Override
    public RectF redo() {

        this.stage.mModeContext.changeModeTo(CanvasView.TEXT_MODE);

        // The bounds are copied before the layout changes, so the union covers both the old and
        // the new text; without this, the area the old text filled would not be redrawn.
        RectF visualArea = new RectF(this.sprite.getBounds());

        this.sprite.setStart(this.redoStart, this.undoStart);
        this.sprite.layoutAtPoint(this.redoText, this.redoPoint, this.redoSize, this.undoStart, redoAlignment);

        this.sprite.moveTo(this.redoPoint.x, this.redoPoint.y);

        visualArea.union(this.sprite.getBounds());

        // Inside a list this command skips rendering and only returns its area.
        if (!this.getIsList())

            this.stage.renderAllSprites(null, visualArea);

        return visualArea;
    }

    @Override
    public RectF undo() {
        this.stage.mModeContext.changeModeTo(CanvasView.TEXT_MODE);

        RectF visualArea = new RectF(this.sprite.getBounds());

        this.sprite.setStart(this.undoStart, this.redoStart);
        this.sprite.layoutAtPoint(this.undoText, this.undoPoint, this.undoSize, this.redoStart, undoAlignment);

        this.sprite.moveTo(this.undoPoint.x, this.undoPoint.y);

        visualArea.union(this.sprite.getBounds());

        if (!this.getIsList())
            this.stage.renderAllSprites(null, visualArea);

        return visualArea;
    }

    @Override
    public void notifyRedoEvent() {
        // The flags are false, true here and true, false in notifyUndoEvent.
        this.stage.mModeContext.mEventBusManager.post(this.stage.mModeContext.mEventBusManager.new
                OnObjectChanged(this.sprite.getObjectInfo(true), false, true));

    }

    @Override
    public void notifyUndoEvent() {
        this.stage.mModeContext.mEventBusManager.post(this.stage.mModeContext.mEventBusManager.new
                OnObjectChanged(this.sprite.getObjectInfo(true), true, false));

    }

    @Override
    public boolean contains(AbstractSprite target) {
        // A command matches a sprite only through the sprite's equals.
        return this.sprite.equals(target);
    }

    public boolean getIsList() {
        return isList;
    }

    @Override
    public void setIsList(boolean isList) {
        this.isList = isList;
    }
}
