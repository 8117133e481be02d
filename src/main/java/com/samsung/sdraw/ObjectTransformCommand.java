/*
 * Undoable resize-and-rotate of a BitmapSprite: it keeps the axis-aligned bounds and the angle
 * from before and after, and undo or redo reapplies one of the two pairs.
 */
package com.samsung.sdraw;

import android.graphics.RectF;

class ObjectTransformCommand implements SpriteCommand, ListAwareCommand {

    public BitmapSprite sprite;
    public AbstractStage stage;
    private RectF oldBounds;
    private RectF newBounds;
    private float oldAngle;
    private float newAngle;
    private boolean isList;

    /**
     * angle is the new angle and comes before oldAngle; both ints are stored as floats.
     */
    public ObjectTransformCommand(BitmapSprite sprite, AbstractStage stage, RectF oldBounds, RectF newBounds, int angle, int oldAngle) {
        this.sprite = sprite;
        this.stage = stage;
        this.oldBounds = oldBounds;
        this.newBounds = newBounds;
        this.newAngle = angle;
        this.oldAngle = oldAngle;
    }

    @Override
    public RectF redo() {
        RectF dirty = new RectF(sprite.computeBounds());
        // The angle is zeroed before resizeTo so the stored bounds apply to the unrotated sprite,
        // then the stored angle is put back. dirty joins the old and new screen bounds so both
        // areas repaint.
        sprite.setAngle(0);
        sprite.resizeTo(newBounds);
        sprite.rotateTo(newAngle);
        dirty.union(sprite.computeBounds());
        
        this.stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);
        
        return dirty;
    }

    @Override
    public RectF undo() {
        RectF dirty = new RectF(this.sprite.computeBounds());
        sprite.setAngle(0);
        sprite.resizeTo(oldBounds);
        sprite.rotateTo(oldAngle);
        dirty.union(this.sprite.computeBounds());
        
        this.stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);
        
        return dirty;
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        return this.sprite.equals(sprite);
    }

    @Override
    public void notifyRedoEvent() {
        this.stage.mModeContext.mEventBusManager.post(
        		this.stage.mModeContext.mEventBusManager.new OnObjectChanged(this.sprite.getObjectInfo(true),
                        false, true));

    }

    @Override
    public void notifyUndoEvent() {
        // The bitmap copy made by getObjectInfo(true) can run out of memory; the stage then
        // handles it and no event is posted.
        try {
			this.stage.mModeContext.mEventBusManager.post(
					this.stage.mModeContext.mEventBusManager.new OnObjectChanged(this.sprite.getObjectInfo(true),
			                true, false));
		} catch (OutOfMemoryError e) {
			stage.handleOutOfMemory();
		}
    }

	@Override
	public void setIsList(boolean isList) {
		this.isList = isList;
		
	}

}
