/*
 * Records an undoable reordering of several sprites in a stage's sprite list. Each sprite is
 * wrapped in a SpriteEntry whose undo and redo target indices are set afterwards through
 * moveEntry, by the sprite's position in the list given to the constructor. redo moves the entries
 * in list order, and undo moves them in reverse order. Both return the union of the moved sprites'
 * bounds, report the moved sprites to the stage, and switch the canvas to select mode.
 */
package com.samsung.sdraw;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class SpriteGroupCommand implements SpriteCommand {

    protected LinkedList<SpriteEntry> entries;
    protected AbstractStage stage;
    /**
     * Passed as is to onSpritesMoved on redo and negated on undo.
     */
    private boolean reversed;

    public SpriteGroupCommand(List<AbstractSprite> list, AbstractStage stage) {
        this(list, stage, false);
    }

    public SpriteGroupCommand(List<AbstractSprite> list, AbstractStage stage, boolean reversed) {
        entries = new LinkedList<SpriteEntry>();

        // Entries keep the order of the given list; that order is the one redo applies, and undo
        // applies the reverse.
        for (AbstractSprite sprite : list) {
            SpriteEntry entry = new SpriteEntry(sprite);
            entries.add(entry);
        }

        this.stage = stage;
        this.reversed = reversed;
    }

    public void moveEntry(int index, int undoIndex, int redoIndex) {
        // index is the position in entries, not in the stage's list; an index past the end throws
        // from LinkedList.get.
        SpriteEntry entry = entries.get(index);
        entry.setIndices(undoIndex, redoIndex);
    }

    @Override
    public RectF redo() {
        RectF r = new RectF();
        List<AbstractSprite> list = new ArrayList<AbstractSprite>();

        for (SpriteEntry entry : entries) {
            stage.moveSprite(entry.sprite, entry.redoIndex);
            r.union(entry.sprite.getBounds());
            list.add(entry.sprite);
        }

        // After the moves, a sprite whose redo target lies before the start or past the end is
        // forced to the front or back. E.g. a redoIndex of -1 with the sprite at index 3 puts it
        // first. The break means only the first entry that actually needs such a move is handled.
        for (SpriteEntry entry : entries) {
            if (entry.redoIndex < 0) {
                int index = stage.spriteList.indexOf(entry.sprite);
                if (index > 0) {
                    stage.spriteList.remove(entry.sprite);
                    stage.spriteList.addFirst(entry.sprite);
                    break;
                }
            } else if (entry.redoIndex >= stage.spriteList.size()) {
                int index = stage.spriteList.indexOf(entry.sprite);
                if (index < stage.spriteList.size() - 1) {
                    stage.spriteList.remove(entry.sprite);
                    stage.spriteList.addLast(entry.sprite);
                    break;
                }
            }
        }

        stage.onSpritesMoved(list, reversed);
        stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);

        return r;
    }

    @Override
    public RectF undo() {
        RectF r = new RectF();
        List<AbstractSprite> list = new ArrayList<AbstractSprite>();

        // Walks backwards so the sprites are restored in the opposite order to redo.
        for (int i = entries.size() - 1; i >= 0; i--) {
            SpriteEntry entry = entries.get(i);
            stage.moveSprite(entry.sprite, entry.undoIndex);
            r.union(entry.sprite.getBounds());
            list.add(entry.sprite);
        }

        stage.onSpritesMoved(list, !reversed);
        stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);

        return r;
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        boolean ret = false;
        for (SpriteEntry entry : entries) {
            // Matches by equals on the sprite, so the command applies to any sprite it moved.
            if (entry.sprite.equals(sprite)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    @Override
    public void notifyRedoEvent() {
    }

    @Override
    public void notifyUndoEvent() {
    }
}
