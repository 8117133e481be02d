/*
 * Undoable rotation of several sprites. Each sprite gets a delta tracker, and setAngles fills its
 * delta by list index. redo rotates by the delta and undo by its negation. Both return the union
 * of the new bounds, queue a cache rebuild for each unselected stroke and switch to select mode.
 */
package com.samsung.sdraw;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

class SpriteListCommand implements SpriteCommand {

    protected ArrayList<SpriteDeltaTracker> sprites = new ArrayList<SpriteDeltaTracker>();

    protected AbstractStage stage;

    public SpriteListCommand(List<AbstractSprite> sprites, AbstractStage stage) {
        for (AbstractSprite s : sprites) {
            this.sprites.add(new SpriteDeltaTracker(s));
            // Flags the sprite so its cache is rebuilt on a later deselect, as
            // RotateBehavior.deselect does.
            if (s instanceof BaseObjectSprite) {
                ((BaseObjectSprite) s).setCacheRequested(true);
            }
        }
        this.stage = stage;
    }

    /**
     * The index follows the order of the list given to the constructor.
     */
    public void setAngles(int index, float angle, float oldAngle) {
        sprites.get(index).updateDelta(oldAngle, angle);
    }

    @Override
    public RectF redo() {
        // RectF.union sets an empty rectangle to its argument, so starting empty works; (0, 0, 10,
        // 10) and (20, 5, 30, 15) give (0, 0, 30, 15).
        RectF accDiff = new RectF();
        for (SpriteDeltaTracker item : sprites) {
            item.sprite.rotateBy(item.delta);
            accDiff.union(item.sprite.computeBounds());
            // Selected strokes are skipped here; their rebuild waits for deselect through the
            // cache flag set in the constructor.
            if (item.sprite instanceof StrokeSprite && !item.sprite.isSelected()) {
                ((StrokeSprite) item.sprite).setClipRegion(null);
                stage.mModeContext.mThreadGroup.cacheBuilder.enqueueSprite(new SpriteSnapshot((StrokeSprite) item.sprite, null, false));
            }
        }
        stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);
        return accDiff;
    }

    @Override
    public RectF undo() {
        RectF accDiff = new RectF();
        for (SpriteDeltaTracker item : sprites) {
            item.sprite.rotateBy(-item.delta);
            accDiff.union(item.sprite.computeBounds());
            if (item.sprite instanceof StrokeSprite && !item.sprite.isSelected()) {
                ((StrokeSprite) item.sprite).setClipRegion(null);
                stage.mModeContext.mThreadGroup.cacheBuilder.enqueueSprite(new SpriteSnapshot((StrokeSprite) item.sprite, null, false));
            }
        }
        stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);
        return accDiff;
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        for (SpriteDeltaTracker t : sprites) {
            if (t.sprite.equals(sprite)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void notifyRedoEvent() {
        for (SpriteDeltaTracker item : sprites) {
            // Posts one OnObjectChanged per sprite; redo passes false, true and undo passes true,
            // false.
            stage.mModeContext.mEventBusManager.post(
                    stage.mModeContext.mEventBusManager.new OnObjectChanged(item.sprite.getObjectInfo(false), false, true));
        }
    }

    @Override
    public void notifyUndoEvent() {
        for (SpriteDeltaTracker item : sprites) {
            stage.mModeContext.mEventBusManager.post(
                    stage.mModeContext.mEventBusManager.new OnObjectChanged(item.sprite.getObjectInfo(false), true, false));
        }
    }
}
