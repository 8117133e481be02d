package com.samsung.sdraw;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * This class manages all threads and Thread groups that we use
 * to perform operations
 */
class JobThreadManager {
    private String jobGroupName = "S-Pen SDK Jobs";

    private AbstractModeContext modeContext;

    private ThreadGroup threadGroup;
    Thread strokeCacheThread;
    Thread motionThread;
    Thread systemThread;

    SpriteCacheBuilder strokeCacheBuilder;
    MotionEventDispatcher motionDispatcher;
    ScreenUpdater screenUpdater;
    UndoRedoWorker undoRedoWorker;
    SystemManager systemManager;
    SystemResourceMonitor resourceMonitor;
    /** The names callers use for the workers above. */
    ScreenUpdater renderThread;
    MotionEventDispatcher drawThread;
    UndoRedoWorker workerThread;
    SpriteCacheBuilder cacheBuilder;
    SpriteCacheBuilder historyThread;
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Builds the workers and registers the storage listeners. No thread exists until beginJobs
     * runs.
     */
    public JobThreadManager(AbstractModeContext modeContext) {
        this.modeContext = modeContext;
        threadGroup = new ThreadGroup(jobGroupName);
        // Threads in a group cannot go above the group's maximum priority. Setting the maximum
        // here lets the motion thread really run at MAX_PRIORITY.
        threadGroup.setMaxPriority(Thread.MAX_PRIORITY);

        strokeCacheBuilder = new SpriteCacheBuilder(this.modeContext);
        motionDispatcher = new MotionEventDispatcher(this.modeContext);
        screenUpdater = new ScreenUpdater(this.modeContext);
        undoRedoWorker = new UndoRedoWorker(this.modeContext);
        renderThread = screenUpdater;
        drawThread = motionDispatcher;
        workerThread = undoRedoWorker;
        cacheBuilder = strokeCacheBuilder;
        historyThread = strokeCacheBuilder;

        resourceMonitor = new SystemResourceMonitor(
                SystemResourceMonitor.MainResource.Storage,
                this.modeContext.mSetting.getStorageMonitorTarget(),
                this.modeContext.mSetting.getStorageMonitorThreshold(),
                this.modeContext.mSetting.getStorageMonitorInterval());

        // Components that react to storage state changes
        resourceMonitor.addListener(
                (ResourceListener) ((ModeContext) this.modeContext).firstMonitoredComponent);
        // These casts throw ClassCastException if the context is not a ModeContext or if a
        // component does not implement ResourceListener.
        resourceMonitor.addListener(
                (ResourceListener) ((ModeContext) this.modeContext).secondMonitoredComponent);
        resourceMonitor.addListener(
                (ResourceListener) ((ModeContext) this.modeContext).thirdMonitoredComponent);
        resourceMonitor.addListener(
                (ResourceListener) this.modeContext.mView);

        resourceMonitor.addListener(strokeCacheBuilder);
        systemManager = new SystemManager();
        // The resource monitor, the undo/redo worker and the screen updater share the single
        // SystemManager thread. Motion dispatch and stroke caching each get their own thread.
        systemManager.addJob(resourceMonitor);
        systemManager.addJob(undoRedoWorker);
        systemManager.addJob(screenUpdater);


        ((DefaultSpriteFactory) this.modeContext.mFactory).setDependencies(resourceMonitor, strokeCacheBuilder, this.modeContext.mSetting);
    }

    public boolean isRunning() {
        return running.get();
    }

    boolean isActive() {
        return isRunning();
    }

    /** Whether the calling thread is one of these jobs' threads. */
    boolean isCurrentThread() {
        return Thread.currentThread().getThreadGroup() == threadGroup;
    }

    void pauseThreads(boolean strokeCache) {
        endJobs(strokeCache);
    }

    void resumeThreads(boolean strokeCache) {
        beginJobs(strokeCache);
    }

    protected void beginJobs(boolean strokeCache) {

        // A Java Thread can be started only once. New Thread objects are therefore built only when
        // the jobs are not running, for example after endJobs. While they are running, the
        // existing threads are reused.
        if (!running.get()) {

            if (strokeCache) {
                strokeCacheThread = new Thread(threadGroup,
                        strokeCacheBuilder, "StrokeSpriteCacheBuilder");
            }

            motionThread = new Thread(threadGroup, motionDispatcher,
                    "MotionEventDispatcher");
            motionThread.setPriority(Thread.MAX_PRIORITY);

            systemThread = new Thread(threadGroup, systemManager,
                    "SystemManager");
        }

        // Start failures, such as starting a thread that is already started, are only logged and
        // do not stop the remaining jobs.
        if (strokeCache) {
            // Jobs begun without the stroke cache built no cache thread; it is built now.
            if (strokeCacheThread == null) {
                strokeCacheThread = new Thread(threadGroup,
                        strokeCacheBuilder, "StrokeSpriteCacheBuilder");
            }
            try {
            strokeCacheBuilder.start();
            strokeCacheThread.start();
            } catch (Exception e) {
                DebugLog.log("ThreadGroup beginJobs(boolean) Exception");
            }
        }

        if (!motionThread.isAlive()) {
            try {
            motionDispatcher.start();
            motionThread.start();
            } catch (Exception e) {
                DebugLog.log("ThreadGroup beginJobs(boolean) Exception");
            }
        }

        try {
            resourceMonitor.start();
        } catch (Exception e) {
            DebugLog.log("ThreadGroup beginJobs(boolean) Exception");
        }

        if (!systemThread.isAlive()) {
            try {
            systemManager.start();
            systemThread.start();
            } catch (Exception e) {
                DebugLog.log("ThreadGroup beginJobs(boolean) Exception");
            }
        }

        // This is set even if one of the starts above failed.
        running.set(true);
    }

    /**
     * The stroke cache is stopped whenever strokeCache is true, whatever the running flag says.
     * Pass the same flag that was given to beginJobs, so the thread exists.
     */
    protected void endJobs(boolean strokeCache) {
        if (running.get()) {
            resourceMonitor.stop();
            systemManager.stop();
            motionDispatcher.stopDispatch();
        }

        if (strokeCache) {
            strokeCacheBuilder.stop();
            strokeCacheThread.interrupt();
        }

        running.set(false);
    }
}
