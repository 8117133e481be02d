package com.samsung.sdraw;

/**
 * Selecting a group selects its members with it.
 */
class GroupedSpriteSelecting extends SelectBehavior {
    private final GroupSprite group;

    GroupedSpriteSelecting(GroupSprite group) {
        this.group = group;
    }

    @Override
    public void select() {
        super.select();
        for (GroupItem item : group.items) {
            item.sprite.select();
        }
    }

    @Override
    public void deselect() {
        super.deselect();
        for (GroupItem item : group.items) {
            item.sprite.deselect();
        }
    }
}
