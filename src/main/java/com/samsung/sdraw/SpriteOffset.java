/*
 * Pairs a sprite with an x,y offset; setPosition replaces both coordinates together.
 */
package com.samsung.sdraw;

class SpriteOffset {
    protected AbstractSprite sprite;
    protected float x;
    protected float y;
    protected SpriteOffset(AbstractSprite sprite) {
        this.sprite = sprite;
    }
    protected void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

}
