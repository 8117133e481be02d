package com.samsung.sdraw;

import android.graphics.RectF;

/**
 * Hit tests a group through its members: it is hit where one of them is hit, and contained when
 * all of them are.
 */
class GroupMoveBehavior implements HitTestable {
    private final GroupSprite group;

    GroupMoveBehavior(GroupSprite group) {
        this.group = group;
    }

    @Override
    public boolean isHitted(RectF rect, int accuracy) {
        if (!group.isVisible()) {
            return false;
        }
        for (GroupItem item : group.items) {
            if (item.sprite.isHitted(rect, accuracy)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isHitted(PointF pt) {
        if (!group.isVisible()) {
            return false;
        }
        for (GroupItem item : group.items) {
            if (item.sprite.isHitted(pt)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isContained(RectF area) {
        for (GroupItem item : group.items) {
            if (!item.sprite.isContained(area)) {
                return false;
            }
        }
        return group.isVisible() && !group.items.isEmpty();
    }
}
