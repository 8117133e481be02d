package com.samsung.sdraw;

/**
 * A member of a group with its index in the stage's sprite list.
 */
class GroupItem {
    final AbstractSprite sprite;
    private int index;

    GroupItem(AbstractSprite sprite) {
        this.sprite = sprite;
    }

    int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }
}
