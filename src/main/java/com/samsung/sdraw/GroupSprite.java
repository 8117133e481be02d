package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Sprites joined into one object. The members keep their order and are drawn in it; the group's
 * corners start as the box around them and follow every transform.
 */
class GroupSprite extends AbstractSprite {
    final List<GroupItem> items = new ArrayList<GroupItem>();

    GroupSprite(List<AbstractSprite> sprites) {
        RectF box = null;
        for (AbstractSprite sprite : sprites) {
            items.add(new GroupItem(sprite));
            RectF r = new RectF(sprite.computeBounds());
            if (box == null) {
                box = r;
            } else {
                box.union(r);
            }
        }
        corners = rectToCorners(box == null ? new RectF() : box);
        meshVertices = cornersToFloats(corners);
        computeBounds();
    }

    /** Records where member i stood in the stage's list before the group was made. */
    void setOriginalIndex(int i, int index) {
        items.get(i).setIndex(index);
    }

    int getChildCount() {
        return items.size();
    }

    AbstractSprite getChild(int i) {
        return items.get(i).sprite;
    }

    /** True when every member is a text box. */
    boolean isTextGroup() {
        for (GroupItem item : items) {
            if (!(item.sprite instanceof TextSprite)) {
                return false;
            }
        }
        return !items.isEmpty();
    }

    @Override
    public void draw(Canvas canvas, RectF dirty) {
        for (GroupItem item : items) {
            item.sprite.draw(canvas, dirty);
        }
    }

    @Override
    public Bitmap createOffscreen(Rect roi, Bitmap dest, boolean useMeshVertices) {
        return drawOffscreen(roi, dest);
    }

    @Override
    public ObjectInfo getObjectInfo(boolean copy) {
        List<ObjectInfo> infos = new ArrayList<ObjectInfo>();
        for (GroupItem item : items) {
            infos.add(item.sprite.getObjectInfo(copy));
        }
        GroupInfo info = new GroupInfo(infos, computeCenteredRect(), angle);
        info.setID(mObjectID);
        return info;
    }

    @Override
    public void dispose() {
        for (GroupItem item : items) {
            item.sprite.dispose();
        }
    }
}
