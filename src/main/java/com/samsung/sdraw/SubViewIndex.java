package com.samsung.sdraw;

/**
 * Indices of a setting panel's sub views.
 */
final class SubViewIndex {
    static final int FIRST = 0;

    private SubViewIndex() {
    }
}
