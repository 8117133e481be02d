package com.samsung.sdraw;

import android.graphics.RectF;

/**
 * Performs hit-tests for rotated bounds.
 */
class RotatedBoundsHitTester extends SpriteHitTester {

	public RotatedBoundsHitTester(AbstractSprite sprite) {
		super(sprite);
	}

	@Override
	public boolean isHitted(RectF selection, int accuracy) {
		boolean isHitted = false;

		// Accuracy 1 or more tests the selection corners against the rotated outline; lower values
		// fall back to the parent test.
		if (accuracy >= 1) {
			if (this.sprite.isVisible()) {
				this.sprite.computeBounds();
				isHitted |= isCornerInside(selection, 0);
				isHitted |= isCornerInside(selection, 1);
				isHitted |= isCornerInside(selection, 2);
				isHitted |= isCornerInside(selection, 3);
			}
		} else {
			isHitted = super.isHitted(selection, 0);
		}

		return isHitted;
	}

	@Override
	public boolean isHitted(PointF point) {
		// A point is tested as a 1x1 rectangle at accuracy 2, so the rotated-corner test is used.
		RectF area = new RectF(point.x, point.y, point.x + 1.0f, point.y + 1.0f);
		return isHitted(area, 2);
	}

	/**
	 * Checks if one corner of a rectangle is inside this sprite.
	 * 
	 * @param selectionBounds The rectangular target.
	 * @param corner The specific corner to hit-test.
	 * @return true if the specific target is hit.
	 */
	private boolean isCornerInside(RectF selectionBounds, int corner) {
		boolean insideBounds = true;
		PointF vertice = new PointF();

		switch (corner) {
			case 0: // top-left
				vertice.set(selectionBounds.left, selectionBounds.top);
				break;

			case 1: // top-right
				vertice.set(selectionBounds.right, selectionBounds.top);
				break;

			case 2: // bottom-left
				vertice.set(selectionBounds.left, selectionBounds.bottom);
				break;

			case 3: // bottom-right
				vertice.set(selectionBounds.right, selectionBounds.bottom);
				break;
		}

		// The vertex is inside only if it lies on the same turning side of all four edges, taken
		// in the order 0-1, 1-3, 3-2, 2-0.
		insideBounds &= PointF.counterClockWise(this.sprite.getCorner(0),
				this.sprite.getCorner(1), vertice);

		insideBounds &= PointF.counterClockWise(this.sprite.getCorner(1),
				this.sprite.getCorner(3), vertice);

		insideBounds &= PointF.counterClockWise(this.sprite.getCorner(2),
				this.sprite.getCorner(0), vertice);

		insideBounds &= PointF.counterClockWise(this.sprite.getCorner(3),
				this.sprite.getCorner(2), vertice);

		return insideBounds;
	}
}
