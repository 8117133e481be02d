package com.samsung.sdraw;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells where sprite offscreens are kept: in memory while enough heap is free, else in storage
 * while the storage target has room, else nowhere. Runs as a job of the system thread, checking
 * every interval, and hands each change to its listeners.
 */
class SystemResourceMonitor implements SystemThreadUnit {
    enum MainResource {
        Memory, Storage, NotEnoughMemory, NotEnoughResources, OutOfMemory
    }

    /** Heap that must stay free for offscreen bitmaps to be kept in memory. */
    static final long MEMORY_RESERVE = 8L << 20;

    private volatile MainResource mainResource;
    private final List<ResourceListener> listeners = new CopyOnWriteArrayList<ResourceListener>();
    private String target;
    private long threshold;
    private int interval;
    private volatile boolean running;
    private long lastCheck;

    SystemResourceMonitor(MainResource mainResource) {
        this.mainResource = mainResource;
    }

    /** Storage counts while the target directory's volume has threshold bytes free. */
    SystemResourceMonitor(MainResource mainResource, String target, long threshold, int interval) {
        this(mainResource);
        this.target = target;
        this.threshold = threshold;
        this.interval = interval;
    }

    MainResource getMainResource() {
        return mainResource;
    }

    /** The listener gets this monitor and the current policy at once, then every change. */
    void addListener(ResourceListener listener) {
        if (listener != null) {
            listeners.add(listener);
            listener.setResourceMonitor(this);
            listener.setResourcePolicy(mainResource);
        }
    }

    void start() {
        running = true;
        check();
    }

    void stop() {
        running = false;
    }

    @Override
    public void process() {
        if (running && System.currentTimeMillis() - lastCheck >= interval) {
            check();
        }
    }

    @Override
    public void cleanUp() {
    }

    /** Measures heap and storage and sets the policy they allow. */
    void check() {
        lastCheck = System.currentTimeMillis();
        long free = freeMemory();
        if (free >= MEMORY_RESERVE) {
            setMainResource(MainResource.Memory);
        } else if (target != null && freeStorage() >= threshold) {
            setMainResource(MainResource.Storage);
        } else if (free >= MEMORY_RESERVE / 4) {
            setMainResource(MainResource.NotEnoughMemory);
        } else {
            setMainResource(MainResource.NotEnoughResources);
        }
    }

    /**
     * Called after an offscreen bitmap was made: memory stays the main resource while the reserve
     * is free, and storage takes over when it is not.
     */
    void updateUsage() {
        if (mainResource == MainResource.Memory || mainResource == MainResource.Storage) {
            setMainResource(freeMemory() >= MEMORY_RESERVE ? MainResource.Memory : MainResource.Storage);
        }
    }

    void refresh() {
        updateUsage();
    }

    /** Called when memory ran out: the policy says so until the next check finds room again. */
    void releaseMemory() {
        setMainResource(MainResource.OutOfMemory);
        System.gc();
    }

    boolean isMemoryAvailable() {
        return mainResource == MainResource.Memory;
    }

    /** Whether new objects may be made: memory or storage is the main resource. */
    boolean isResourceAvailable() {
        return mainResource == MainResource.Memory || mainResource == MainResource.Storage;
    }

    boolean isAvailable() {
        return isResourceAvailable();
    }

    boolean hasEnoughResources() {
        return isResourceAvailable();
    }

    private void setMainResource(MainResource resource) {
        if (mainResource != resource) {
            mainResource = resource;
            for (ResourceListener listener : listeners) {
                listener.setResourcePolicy(resource);
            }
        }
    }

    private static long freeMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
    }

    private long freeStorage() {
        File dir = new File(target);
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0 : dir.getUsableSpace();
    }
}
