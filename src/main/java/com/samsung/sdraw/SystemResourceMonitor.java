package com.samsung.sdraw;

/**
 * Tells where sprite offscreens are kept: in memory while enough heap is free, else in storage.
 */
class SystemResourceMonitor {
    enum MainResource {
        Memory, Storage, NotEnoughMemory, NotEnoughResources, OutOfMemory
    }

    /** Heap that must stay free for offscreen bitmaps to be kept in memory. */
    static final long MEMORY_RESERVE = 8L << 20;

    private volatile MainResource mainResource;

    SystemResourceMonitor(MainResource mainResource) {
        this.mainResource = mainResource;
    }

    MainResource getMainResource() {
        return mainResource;
    }

    /**
     * Called after an offscreen bitmap was made: memory stays the main resource while the reserve
     * is free, and storage takes over when it is not.
     */
    void updateUsage() {
        if (mainResource == MainResource.Memory || mainResource == MainResource.Storage) {
            Runtime rt = Runtime.getRuntime();
            long free = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
            mainResource = free >= MEMORY_RESERVE ? MainResource.Memory : MainResource.Storage;
        }
    }
}
