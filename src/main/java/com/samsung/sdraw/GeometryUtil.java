/*
 * Geometry helpers for a sprite's four-corner bounds, kept in the order top-left, top-right,
 * bottom-left, bottom-right that toCorners builds. Handles 0 to 3 are those corners and 4 to 7 are
 * the midpoints of the top, right, bottom and left edges. getHandlePoint, findMatchingPointIndex
 * and rotateDirectionIndex all use this numbering. The matrix builders turn bounds and an angle
 * into android.graphics.Matrix transforms for rotating, resizing and placing a sprite.
 */
package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.RectF;

class GeometryUtil {
    // handle indices in rotation order around the bounds
    protected static final int[] DIRECTION_MAP = new int[] {
            0, 4, 1, 5, 3, 6, 2, 7
    };

    protected static float[] toFloatArray(PointF[] p) {
        return new float[] {
                p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y
        };
    }

    protected static PointF[] toPointArray(float[] f) {
        return new PointF[] {
                new PointF(f[0], f[1]), new PointF(f[2], f[3]),
                new PointF(f[4], f[5]), new PointF(f[6], f[7])
        };
    }

    /**
     * The pivot is the centroid of the four corners, e.g. corners (0,0),(100,0),(0,50),(100,50)
     * turn about (50,25).
     */
    protected static Matrix createRotationMatrix(PointF[] bounds, int angle) {
        Matrix rotation = new Matrix();

        PointF center = new PointF();
        center.x = (bounds[0].x + bounds[1].x + bounds[2].x + bounds[3].x) / 4;
        center.y = (bounds[0].y + bounds[1].y + bounds[2].y + bounds[3].y) / 4;

        rotation.preRotate(angle, center.x, center.y);

        return rotation;
    }

    protected static Matrix createScaleMatrix(int angle, PointF anchor, PointF[] oldBounds, PointF[] newBounds) {
        if (anchor == null || oldBounds == null || newBounds == null) {
            return null;
        }

        Matrix resize = new Matrix();

        resize.postScale(getWidth(newBounds) / getWidth(oldBounds) * 1000f / 1000f,
                getHeight(newBounds) / getHeight(oldBounds) * 1000f / 1000f,
                anchor.x, anchor.y);
        // preRotate acts first on each point and postRotate last, so a point is turned back by
        // angle, scaled along the plain axes, then turned forward again, all about anchor; the
        // resize thus follows the sprite's own rotated edges.
        resize.preRotate(-angle, anchor.x, anchor.y);
        resize.postRotate(angle, anchor.x, anchor.y);

        return resize;
    }

    protected static Matrix createScaleMatrixAxes(int angle, PointF anchor,
                                               PointF[] oldBounds, PointF[] newBounds, boolean isVertical) {
        if (anchor == null || oldBounds == null || newBounds == null) {
            return null;
        }

        Matrix resize = new Matrix();
        float w = getWidth(newBounds) / getWidth(oldBounds);
        float h = getHeight(newBounds) / getHeight(oldBounds);
        // When isVertical the width and height ratios swap, so each is applied along the other
        // screen axis.
        if(!isVertical)
        	resize.postScale(w, h, anchor.x, anchor.y);
        else
        	resize.postScale(h, w, anchor.x, anchor.y);
        resize.preRotate(-angle, anchor.x, anchor.y);
        resize.postRotate(angle, anchor.x, anchor.y);

        return resize;
    }

    protected static boolean isPerpendicular(int a, int b) {
        // For angles of -360 or more both inputs land in 0..359 first; e.g. 90 and 0 give 90 and
        // true, 180 and 0 give 0 and false, 270 and 0 give 90 and true.
        int diff = ((a + 360) % 360 - (b + 360) % 360) % 180;

        return (diff >= 45 && diff < 135) || (diff <= -45 && diff > -135);
    }

    protected static PointF averageMatchingCorners(PointF[] oldBounds, PointF[] newBounds)
    {
		if (oldBounds == null || newBounds == null) {
			return null;
		}
		
		// Averages the old corners whose rounded position did not move, such as the fixed anchor
		// of a resize; if none stayed put, sum is returned as constructed.
		PointF sum = new PointF();
		int k = 0;
		
		for (int i = 0; i < 4; i++) {
			if (isSamePixel(oldBounds[i], newBounds[i])) {
				k++;
				sum.x += oldBounds[i].x;
				sum.y += oldBounds[i].y;
			}
		}
		
		if (k > 0) {
			sum.x /= k;
			sum.y /= k;
		}
		
		return sum;
    	
    }
    
    protected static int findMatchingPointIndex(PointF point, PointF[] bounds) {
        if (point == null || bounds == null) {
            return -1;
        }

        PointF[] handles = new PointF[8];

        for (int i = 0; i < handles.length; i++) {
            handles[i] = getHandlePoint(i, bounds);
        }

        // The lowest handle index whose rounded pixel matches point wins.
        for (int i = 0; i < handles.length; i++) {
            if (isSamePixel(handles[i], point)) {
                return i;
            }
        }

        return -1;
    }

    protected static int rotateDirectionIndex(int index, int angle) {
        int absAngle = Math.abs(angle);
        
        // The angle is rounded to the nearest quarter turn, and each quarter moves two places in
        // DIRECTION_MAP. With index 0, angle 100 gives offset 1 and result 1, angle 135 gives
        // offset 2 and result 3, and angle -90 gives position (0-2+8)%8 = 6 and result 2. An index
        // not in the map, or angle 0, comes back unchanged.
        if (absAngle > 0) {
            int offset = absAngle / 90;
            
            if (absAngle % 90 >= 45) {
                offset++;
            }
            
            for (int i = 0; i < DIRECTION_MAP.length; i++) {
                if (DIRECTION_MAP[i] == index) {
                    index = angle >= 0 ?
                            DIRECTION_MAP[(offset * 2 + i) % DIRECTION_MAP.length] :
                            DIRECTION_MAP[(i - offset * 2 + DIRECTION_MAP.length) % DIRECTION_MAP.length];
                    break;
                }
            }
        }

        return index;
    }

    protected static PointF getHandlePoint(int handle, PointF[] bounds) {
        PointF p = null;

        if (handle < 0 || handle > 7) {
            return p;
        }

        // Handles 0 to 3 return the bounds element itself, so changing it moves that corner; 4 to
        // 7 return new midpoints; anything outside 0..7 gives null.
        if (handle <= 3) {
            p = bounds[handle];
        } else {
            PointF a;
            PointF b;

            switch (handle) {
            case 4:
                a = bounds[0];
                b = bounds[1];
                break;

            case 5:
                a = bounds[1];
                b = bounds[3];
                break;

            case 6:
                a = bounds[3];
                b = bounds[2];
                break;

            case 7:
                a = bounds[0];
                b = bounds[2];
                break;

            default:
                return p;
            }

            p = midpoint(a, b);
        }

        return p;
    }

    protected static PointF midpoint(PointF a, PointF b) {
        return new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    protected static boolean isSamePixel(PointF a, PointF b) {
        // Points match after rounding to whole pixels, e.g. (10.4, 5.6) and (10.0, 6.0) both
        // become (10, 6).
        float ax = Math.round(a.x);
        float bx = Math.round(b.x);
        float ay = Math.round(a.y);
        float by = Math.round(b.y);

        return ax == bx && ay == by;
    }

    protected static int normalizeAngle(int angle) {
        // Gives the offset from the nearest multiple of 90, in -45..44; e.g. 100 gives 10 and 140
        // gives 50 - 90 = -40.
        int a = (angle + 360) % 360;

        return a % 90 >= 45 ? a % 90 - 90 : a % 90;
    }

    protected static float getWidth(PointF[] bounds) {
        return PointF.calculateDistance(bounds[0], bounds[1]);
    }

    protected static float getHeight(PointF[] bounds) {
        return PointF.calculateDistance(bounds[0], bounds[2]);
    }

    static RectF getBounds(PointF[] bounds) {
        if (bounds == null || bounds.length != 4) {
            return null;
        }

        // Starts from corners 0 and 3 and widens with min/max over all four, giving the
        // screen-aligned box around a possibly rotated quad.
        RectF b = new RectF(bounds[0].x, bounds[0].y, bounds[3].x, bounds[3].y);

        for (int i = 0; i < bounds.length; i++) {
            b.left = Math.min(b.left, bounds[i].x);
            b.right = Math.max(b.right, bounds[i].x);
            b.top = Math.min(b.top, bounds[i].y);
            b.bottom = Math.max(b.bottom, bounds[i].y);
        }

        return b;
    }

    protected static PointF[] toCorners(RectF bounds) {
        return new PointF[] {
                new PointF(bounds.left, bounds.top),
                new PointF(bounds.right, bounds.top),
                new PointF(bounds.left, bounds.bottom), new PointF(bounds.right, bounds.bottom)
        };
    }

    protected static Matrix createTransformMatrix(RectF srcBounds, RectF dstBounds, float angle) {
        Matrix m = new Matrix();
        // One scale taken from the width ratio is used on both axes. For example, src (0,0,100,50)
        // to dst (10,10,210,110) gives scale 2, and (100,50) maps to (200,100), then to (210,110),
        // before the turn about dst's center.
        float scale = dstBounds.width() / srcBounds.width();

        m.postTranslate(-srcBounds.left, - srcBounds.top);
        m.postScale(scale, scale);
        m.postTranslate(dstBounds.left, dstBounds.top);
        m.postRotate(angle, dstBounds.centerX(), dstBounds.centerY());

        return m;
    }
}
