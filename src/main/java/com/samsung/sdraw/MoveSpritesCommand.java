/*
 * Moves a set of sprites by a stored offset for each sprite. Redo adds each offset and undo
 * subtracts it; both then switch the canvas to select mode and return the bounds where the sprites
 * end up. Each offset is filled in through setOffset, using the sprite's index in the
 * constructor's list.
 */
package com.samsung.sdraw;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

class MoveSpritesCommand implements SpriteCommand {
    protected ArrayList<SpriteOffset> moves = new ArrayList<>();
    protected AbstractStage stage;

    public MoveSpritesCommand(List<AbstractSprite> startPositionOfGroupItems,
                              AbstractStage stage) {
        super();

        for (AbstractSprite spr : startPositionOfGroupItems) {
            this.moves.add(new SpriteOffset(spr));
        }

        this.stage = stage;
    }

    /**
     * index follows the order of the list passed to the constructor and must be below its size.
     */
    public void    setOffset(int index, float x, float y) {
        this.moves.get(index).setPosition(x, y);
    }

    @Override
    public void    notifyRedoEvent() {
        for (SpriteOffset p : this.moves) {
            this.stage.mModeContext.mEventBusManager
                    .post(this.stage.mModeContext.mEventBusManager.new OnObjectChanged(
                            p.sprite.getObjectInfo(false), false, true));
        }
    }

    @Override
    public void    notifyUndoEvent() {
        for (SpriteOffset p : this.moves) {
            this.stage.mModeContext.mEventBusManager
                    .post(this.stage.mModeContext.mEventBusManager.new OnObjectChanged(
                            p.sprite.getObjectInfo(false), true, false));
        }
    }

    @Override
    public RectF   redo() {
        PointF offset;
        RectF bounds = new RectF();

        // Example: an offset of (10, -5) moves a sprite 10 along x and -5 along y, and undo
        // applies (-10, 5).
        for (SpriteOffset item : this.moves) {
            offset = new PointF(item.x, item.y);
            item.sprite.moveBy(offset);
            // Only the bounds after the move are collected, not the area the sprites left.
            bounds.union(item.sprite.getBounds());
        }

        this.stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);
        return bounds;
    }

    @Override
    public RectF   undo() {
        PointF offset = null;
        RectF bounds = new RectF();

        for (SpriteOffset item : this.moves) {
            offset = new PointF(-item.x, -item.y);
            item.sprite.moveBy(offset);
            bounds.union(item.sprite.getBounds());
        }

        this.stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);
        return bounds;
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        for (SpriteOffset p : this.moves) {
            if (p.sprite.equals(sprite)) {
                return true;
            }
        }

        return false;
    }
}
