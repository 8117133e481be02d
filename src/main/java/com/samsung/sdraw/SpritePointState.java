package com.samsung.sdraw;

/**
 * Holds the current and previous point sets of an {@link AbstractSprite}.
 */
class SpritePointState {
	/**
	 * Current and previous point sets of the sprite.
	 */
	protected PointF[] currentPoints;
	protected PointF[] previousPoints;
	protected AbstractSprite sprite;
	
	protected SpritePointState(AbstractSprite sprite) {
		this.sprite = sprite;
	}
}
