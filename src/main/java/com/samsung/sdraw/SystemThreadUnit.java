package com.samsung.sdraw;

/**
 * A job that the system thread runs a step of on each pass.
 */
interface SystemThreadUnit {
    /** Does one step of the job; must return soon. */
    void process();

    /** Drops what is left when the thread stops. */
    void cleanUp();
}
