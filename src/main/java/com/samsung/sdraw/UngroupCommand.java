/*
 * Undoable ungroup. redo hides the group, swaps it in the stage's sprite list for its children at
 * its old position and selects them. undo removes the children, shows the group, inserts it at
 * insertIndex, which setInsertIndex must set beforehand, then selects it and switches to select
 * mode. Both return the group's bounds.
 */
package com.samsung.sdraw;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

class UngroupCommand implements SpriteCommand {

    protected GroupSprite group;

    private AbstractStage stage;

    private int insertIndex;

    public UngroupCommand(GroupSprite group, AbstractStage stage) {
        this.group = group;
        this.stage = stage;
    }

    public void setInsertIndex(int index) {
        insertIndex = index;
    }

    @Override
    public RectF redo() {
        RectF bounds = group.computeBounds();
        int index = stage.spriteList.indexOf(group);
        group.setVisible(false);
        stage.spriteList.remove(group);
        List<AbstractSprite> sprites = new ArrayList<AbstractSprite>();
        for (int i = 0; i < group.getChildCount(); i++) {
            AbstractSprite sprite = group.getChild(i);
            // Children keep their order from the group's old index, so a group at 3 with two
            // children puts them at 3 and 4.
            stage.spriteList.add(index + i, sprite);
            sprites.add(sprite);
        }
        stage.selectSprites(sprites, false);
        return bounds;
    }

    @Override
    public RectF undo() {
        RectF bounds = group.computeBounds();
        for (int i = 0; i < group.getChildCount(); i++) {
            stage.spriteList.remove(group.getChild(i));
        }

        group.setVisible(true);
        // insertIndex is 0 unless setInsertIndex was called.
        stage.spriteList.add(insertIndex, group);
        stage.selectSprite(group);

        stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);
        return bounds;
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        // Matches by equals over group.items rather than through getChild.
        for (GroupItem item : group.items) {
            if (item.sprite.equals(sprite)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void notifyRedoEvent() {
        stage.mModeContext.mEventBusManager.post(
                stage.mModeContext.mEventBusManager.new OnObjectDeleted(group.getObjectInfo(false), false, true, true, false));
    }

    @Override
    public void notifyUndoEvent() {
        stage.mModeContext.mEventBusManager.onObjectInserted(group.getObjectInfo(false), true, false, true);
    }
}
