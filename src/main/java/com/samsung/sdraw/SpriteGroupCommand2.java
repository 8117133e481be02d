/*
 * Merges sprites into a GroupSprite within the stage's sprite list and splits them back out. Redo
 * records each member's current index, removes the members, inserts the now-visible group where
 * the topmost member sat and selects it. Undo puts the members back at their recorded indices,
 * hides and removes the group, and selects the members.
 */
package com.samsung.sdraw;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

class SpriteGroupCommand2 implements SpriteCommand {
    protected GroupSprite group;
    private AbstractStage stage;

    public SpriteGroupCommand2(GroupSprite group, AbstractStage stage) {
        this.group = group;
        this.stage = stage;
    }

    @Override
    public RectF   redo() {
        RectF bounds = new RectF();
        List<GroupItem> items = group.items;
        int index = -1;

        for (GroupItem item : items) {
            // Every member must be in spriteList; a missing one records -1, which undo later uses
            // as an insert index.
            int currentIndex = this.stage.spriteList.indexOf((item.sprite));

            index = Math.max(index, currentIndex);
            item.setIndex(currentIndex);
            bounds.union(item.sprite.computeBounds());
        }

        // Example: members at 2, 5 and 6 with a child count of 3 give 6 - 3 + 1 = 4. After the
        // three removals, that is the slot the topmost member held among the remaining sprites.
        index = index - group.getChildCount() + 1;

        for (GroupItem item : items) {
            this.stage.spriteList.remove(item.sprite);
        }

        group.setVisible(true);

        this.stage.spriteList.add(index, group);
        this.stage.selectSprite(group);

        this.stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);
        return bounds;
    }

    @Override
    public RectF   undo() {
        RectF bounds = new RectF();
        List<AbstractSprite> sprites = new ArrayList<>();

        // Members are reinserted while the group is still listed. With items in ascending index
        // order this restores the list: group at 4 in [a0,a1,a3,a4,G,b7], inserts at 2, 5 and 6,
        // then removing G gives back the original order.
        for (GroupItem item : group.items) {
            this.stage.spriteList.add(item.getIndex(), item.sprite);
            bounds.union(item.sprite.computeBounds());
            sprites.add(item.sprite);
        }

        group.setVisible(false);
        this.stage.spriteList.remove(group);

        this.stage.selectSprites(sprites, false);
        this.stage.mModeContext.changeModeTo(CanvasView.SELECT_MODE);

        return bounds;
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        for (GroupItem item : group.items) {
            if (item.sprite.equals(sprite)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void    notifyRedoEvent() {
        this.stage.mModeContext.mEventBusManager
                .onObjectInserted(group
                                .getObjectInfo(false), false,
                        true, true);
    }

    @Override
    public void    notifyUndoEvent() {
        this.stage.mModeContext.mEventBusManager
                .post(this.stage.mModeContext.mEventBusManager.new OnObjectDeleted(
                        group
                                .getObjectInfo(false),
                        true, false, true, false));
    }
}
