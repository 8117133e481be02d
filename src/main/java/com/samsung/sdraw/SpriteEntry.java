package com.samsung.sdraw;

/**
 * A sprite whose place in the sprite list changes, with the index it takes on undo and on redo.
 */
class SpriteEntry {
    final AbstractSprite sprite;
    int undoIndex;
    int redoIndex;

    SpriteEntry(AbstractSprite sprite) {
        this.sprite = sprite;
    }

    void setIndices(int undoIndex, int redoIndex) {
        this.undoIndex = undoIndex;
        this.redoIndex = redoIndex;
    }
}
