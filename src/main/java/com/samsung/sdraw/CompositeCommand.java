/*
 * Groups several sprite commands into one history entry. Redo, undo, the notifications and
 * contains each fan out to every member in insertion order, and redo and undo reorder front and
 * back sprites once after the whole batch.
 */
package com.samsung.sdraw;

import android.graphics.RectF;

import java.util.LinkedList;
import java.util.List;

class CompositeCommand implements SpriteCommand {
    List<SpriteCommand> commands = new LinkedList<>();
    AbstractStage stage;

    public CompositeCommand(AbstractStage stage) {
        this.stage = stage;
    }

    /**
     * Add SpriteCommand to command list
     */
    void    add(SpriteCommand scmd) {
        // Null is ignored. Any other command must also implement ListAwareCommand, because it is
        // cast to mark it as part of a list.
        if (scmd != null) {
            this.commands.add(scmd);
            ((ListAwareCommand) scmd).setIsList(true);
        }
    }

    @Override
    public void    notifyRedoEvent() {
        for (SpriteCommand c : this.commands) {
            c.notifyRedoEvent();
        }
    }

    @Override
    public void    notifyUndoEvent() {
        for (SpriteCommand c : this.commands) {
            c.notifyUndoEvent();
        }
    }

    @Override
    public RectF   redo() {
        // RectF.union skips empty rectangles and takes on the first non-empty one, so the result
        // encloses every member's dirty area.
        RectF bounds = new RectF();

        for (SpriteCommand c : this.commands) {
            bounds.union(c.redo());
        }

        // Reorder front and back sprites once all sub commands have run
        this.stage.relocateFrontAndBackSprites();

        return bounds;
    }

    @Override
    public RectF   undo() {
        RectF bounds = new RectF();

        // Undo runs the members in the same order as redo, not in reverse.
        for (SpriteCommand c : this.commands) {
            bounds.union(c.undo());
        }

        // Reorder front and back sprites once all sub commands have run
        this.stage.relocateFrontAndBackSprites();

        return bounds;
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        for (SpriteCommand command : this.commands) {
            if (command.contains(sprite)) {
                return true;
            }
        }

        return false;
    }
}
