package com.samsung.sdraw;

/**
 * Plain selection state of one sprite.
 */
class SelectBehavior implements Selectable {
    private boolean selected;

    @Override
    public void select() {
        selected = true;
    }

    @Override
    public void deselect() {
        selected = false;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }
}
