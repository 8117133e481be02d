/*
 * Resizes sprites between two recorded point sets. Redo applies each state's current points and
 * undo its previous points; both gather the recomputed bounds and switch to select mode.
 * Unselected stroke sprites lose their clip region and are queued on the cache builder, which
 * rebuilds their cache and region.
 */
package com.samsung.sdraw;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

class ResizeSpritesCommand implements SpriteCommand {
    protected ArrayList<SpritePointState> resizes = new ArrayList<>();
    private AbstractStage stage;

    public ResizeSpritesCommand(List<SpritePointState> list,
                                AbstractStage stage) {
        // The state objects themselves are stored, so later changes through setResizePoints or to
        // those objects reach redo and undo.
        for (SpritePointState item : list) {
            this.resizes.add(item);

            if (item.sprite instanceof BaseObjectSprite) {
                BaseObjectSprite sprite = (BaseObjectSprite) item.sprite;
                // Sprites are flagged for a new cache as soon as the command is built, before any redo
                // runs.
                sprite.setCacheRequested(true);
            }
        }

        this.stage = stage;
    }

    @Override
    public void    notifyUndoEvent() {
        for (SpritePointState state : this.resizes) {
            this.stage.mModeContext.mEventBusManager
                    .post(this.stage.mModeContext.mEventBusManager.new OnObjectChanged(
                            state.sprite.getObjectInfo(false),
                            true, false));
        }
    }

    @Override
    public void    notifyRedoEvent() {
        for (SpritePointState state : this.resizes) {
            this.stage.mModeContext.mEventBusManager
                    .post(this.stage.mModeContext.mEventBusManager.new OnObjectChanged(
                            state.sprite.getObjectInfo(false),
                            false, true));

        }
    }

    @Override
    public RectF   redo() {
        RectF bounds = new RectF();

        for (SpritePointState item : this.resizes) {
            // resizeTo runs before computeBounds, so the union holds the new extent.
            item.sprite.resizeTo(item.currentPoints);

            bounds.union(item.sprite.computeBounds());

            // Selected strokes keep their clip region and are not queued. Other strokes have a
            // null clip region until the cache builder computes a new one.
            if (item.sprite instanceof StrokeSprite
                    && !item.sprite.isSelected()) {
                ((StrokeSprite) item.sprite).setClipRegion(
                        null);
                this.stage.mModeContext.mThreadGroup.cacheBuilder
                        .enqueueSprite(new SpriteSnapshot(
                                (StrokeSprite) item.sprite, null,
                                false));
            }
        }

        this.stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);
        return bounds;
    }

    @Override
    public RectF   undo() {
        RectF bounds = new RectF();

        for (SpritePointState item : this.resizes) {
            item.sprite.resizeTo(item.previousPoints);

            bounds.union(item.sprite.computeBounds());

            if (item.sprite instanceof StrokeSprite
                    && !item.sprite.isSelected()) {
                ((StrokeSprite) item.sprite).setClipRegion(
                        null);
                this.stage.mModeContext.mThreadGroup.cacheBuilder
                        .enqueueSprite(new SpriteSnapshot(
                                (StrokeSprite) item.sprite, null,
                                false));
            }
        }

        this.stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);
        return bounds;
    }

    /**
     * Replaces both arrays by reference for the entry at index, which must be below the list size.
     * The next redo or undo uses the new arrays.
     */
    public void    setResizePoints(int index, PointF[] currentPoints, PointF[] previousPoints) {
        SpritePointState state = this.resizes.get(index);

        state.previousPoints = previousPoints;
        state.currentPoints = currentPoints;
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        for (SpritePointState d : this.resizes) {
            if (d.sprite.equals(sprite)) {
                return true;
            }
        }

        return false;
    }
}
