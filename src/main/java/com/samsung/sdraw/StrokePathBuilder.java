/*
 * Adds the outline of one stroke segment to a path: either a short line across the previous dot's
 * corners or a full circle around the current dot. It returns true only when a circle was added.
 */
package com.samsung.sdraw;

import android.graphics.Path;

import java.util.Vector;

class StrokePathBuilder implements JoinDecorator {

	@Override
	public boolean buildSegment(StrokeSprite sprite, int index, Path outerBounds,
			StrokePoint previousDot) {
		Vector<StrokePoint> dots = sprite.getStrokePoints();
		// Clamps the index into the dot list, e.g. 9 with five dots becomes 4.
		index = Math.max(0, Math.min(dots.size() - 1, index));
		StrokePoint currentDot = dots.get(index);
		Vector<PathPoint> points = sprite.getPathPoints();
		int size = points.size();

		// With fewer than four path points nothing is added and false is returned.
		if (size >= 4) {
			PathPoint a = points.get(size - 4);
			PathPoint b = points.get(size - 3);
			PathPoint c = points.get(size - 2);

			boolean prev = PointF.isClockWise(a.x, a.y, b.x, b.y);
			boolean curr = PointF.isClockWise(b.x, b.y, c.x, c.y);
			boolean isPurePenMode = sprite.getPaint().isPurePenMode();

			// A line is used only for an opaque pure pen whose turn direction is unchanged and
			// whose dot bounds moved by at most 5 on every side; a change of 5.0 still passes, 5.1
			// does not.
			if (previousDot != null &&
					isPurePenMode &&
					sprite.getPaint().getAlpha() == 255 &&
					prev == curr &&
					!(Math.abs(currentDot.maxX - previousDot.maxX) > 5.0f) &&
					!(Math.abs(currentDot.maxY - previousDot.maxY) > 5.0f) &&
					!(Math.abs(currentDot.minX - previousDot.minX) > 5.0f) &&
					!(Math.abs(currentDot.minY - previousDot.minY) > 5.0f)) {
				outerBounds.moveTo(previousDot.maxX, previousDot.maxY);
				outerBounds.lineTo(previousDot.minX, previousDot.minY);
			} else {
				outerBounds.addCircle(
						currentDot.x,
						currentDot.y,
						currentDot.radius,
						Path.Direction.CW);
				return true;
			}
		}
		return false;
	}
}
