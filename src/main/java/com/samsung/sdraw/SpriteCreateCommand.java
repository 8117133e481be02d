/*
 * Records the creation of one sprite on a stage so it can be undone and redone: redo makes the
 * sprite visible and draws it, and undo hides it and repaints its area. Both first switch the
 * stage's mode context to a mode picked from the sprite's type, and both return the sprite's
 * bounds. The notify methods post insert or delete events through the stage's event bus.
 */
package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.RectF;

class SpriteCreateCommand implements SpriteCommand, ListAwareCommand {
	public AbstractSprite sprite;
	public AbstractStage stage;
	/**
	 * When true, undo and redo only switch mode, toggle visibility and compute bounds, and draw
	 * nothing.
	 */
	boolean isList;

	public SpriteCreateCommand(AbstractSprite sprite, AbstractStage stage) {
		this.sprite = sprite;
		this.stage = stage;
	}

	@Override
	public RectF redo() {
		if (sprite instanceof FillColorTool) {
			stage.mModeContext.changeModeTo(CanvasView.FILLING_MODE);
		} else if (sprite instanceof BeautifySprite) {
			stage.mModeContext.changeModeTo(7);
		} else if (sprite instanceof StrokeSprite && ((StrokeSprite) sprite).getType() == StrokeSprite.Type.Eraser) {
			stage.mModeContext.changeModeTo(CanvasView.ERASER_MODE);
		} else {
			stage.mModeContext.changeModeTo(CanvasView.PEN_MODE);
		}

		sprite.setVisible(true);
		RectF bounds;
		// Beautify sprites take getBounds, while all other sprites take computeBounds.
		if (sprite instanceof BeautifySprite)
			bounds = sprite.getBounds();
		else
			bounds = sprite.computeBounds();

		// in compatible mode bitmap and text sprites are rendered on layer 2
		if (!isList)
			if (!stage.mModeContext.mSetting.isCompatibleMode() ||
					!(sprite instanceof BitmapSprite || sprite instanceof TextSprite))
				stage.renderSprite(AbstractStage.LAYER_DRAWING, sprite, bounds);
			else
				stage.renderSprite(AbstractStage.LAYER_OBJECT, sprite, bounds);

		return bounds;
	}

	@Override
	public RectF undo() {
		if (sprite instanceof BitmapSprite)
			stage.mModeContext.changeModeTo(CanvasView.PEN_MODE);
		else if (sprite instanceof TextSprite)
			stage.mModeContext.changeModeTo(CanvasView.PEN_MODE);
		else if (sprite instanceof StrokeSprite && sprite.isSelected())
			stage.mModeContext.changeModeTo(CanvasView.PEN_MODE);
		else if (sprite instanceof BeautifySprite)
			stage.mModeContext.changeModeTo(7);
		else if (sprite instanceof StrokeSprite && ((StrokeSprite) sprite).getType() == StrokeSprite.Type.Eraser)
			stage.mModeContext.changeModeTo(CanvasView.ERASER_MODE);
		else
			stage.mModeContext.changeModeTo(CanvasView.PEN_MODE);

		sprite.setVisible(false);
		RectF bounds;
		if (sprite instanceof BeautifySprite)
			bounds = sprite.getBounds();
		else
			bounds = sprite.computeBounds();

		if (!isList) {
			// Without a temp file, every sprite is rendered again over the hidden sprite's bounds;
			// with one, only this sprite is drawn again, with drawSprite's flag set to false.
			if (!sprite.hasTempFile())
				stage.renderAllSprites(sprite, bounds);
			else {
				Canvas canvas = stage.getLayerCanvas(AbstractStage.LAYER_DRAWING);

				// This picks the same layer that redo renders to.
				if (stage.mModeContext.mSetting.isCompatibleMode() &&
						(sprite instanceof BitmapSprite || sprite instanceof TextSprite)) {
					canvas = stage.getLayerCanvas(AbstractStage.LAYER_OBJECT);
				}

				// getLayerCanvas may return null, and then nothing is drawn.
				if (canvas != null)
					sprite.drawSprite(canvas, false);
			}
		}

		return bounds;
	}

	@Override
	public boolean contains(AbstractSprite sprite) {
		return this.sprite.equals(sprite);
	}

	@Override
	public void notifyRedoEvent() {
		stage.mModeContext.mEventBusManager.onObjectInserted(sprite.getObjectInfo(false), false, true, false);
	}

	@Override
	public void notifyUndoEvent() {
		stage.mModeContext.mEventBusManager
				.post(stage.mModeContext.mEventBusManager.new OnObjectDeleted(sprite.getObjectInfo(false), true, false, false, false));
	}

	@Override
	public void setIsList(boolean isList) {
		this.isList = isList;
	}
}
