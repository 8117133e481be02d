package com.samsung.sdraw;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A group: the infos of its members in drawing order, with the group's place and angle.
 */
public class GroupInfo extends ObjectInfo {
    private final List<ObjectInfo> members = new ArrayList<ObjectInfo>();
    private RectF rect;
    private int angle;

    public GroupInfo(List<ObjectInfo> members, RectF rect, int angle) {
        this.members.addAll(members);
        this.rect = rect;
        this.angle = angle;
    }

    public int size() {
        return members.size();
    }

    public ObjectInfo get(int index) {
        return members.get(index);
    }

    public RectF getRect() {
        return rect;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public int getAngle() {
        return angle;
    }
}
