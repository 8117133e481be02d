package com.samsung.sdraw;

/**
 * Keeps the difference between two values for an {@link AbstractSprite}.
 */
class SpriteDeltaTracker {
	protected float delta;
	protected AbstractSprite sprite;
	
	protected SpriteDeltaTracker(AbstractSprite sprite) {
		this.sprite = sprite;
	}
	
	protected void updateDelta(float x, float y) {
		// Stores y minus x, e.g. x=2, y=5 gives 3.
		this.delta = y - x;
	}
}
