package com.samsung.sdraw;

/**
 * A command that behaves differently when it runs as part of a CompositeCommand.
 */
interface ListAwareCommand {
    void setIsList(boolean isList);
}
