package com.samsung.sdraw;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The loop of the system thread: while started it runs a step of every job in turn, and cleans
 * the jobs up once it is stopped.
 */
class SystemManager implements Runnable {
    private final List<SystemThreadUnit> jobs = new CopyOnWriteArrayList<SystemThreadUnit>();
    private final AtomicBoolean running = new AtomicBoolean();

    void addJob(SystemThreadUnit job) {
        jobs.add(job);
    }

    void start() {
        running.set(true);
    }

    void stop() {
        running.set(false);
    }

    @Override
    public void run() {
        while (running.get()) {
            for (SystemThreadUnit job : jobs) {
                job.process();
            }
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                DebugLog.log("SystemManager run() InterruptedException");
            }
        }
        for (SystemThreadUnit job : jobs) {
            job.cleanUp();
        }
    }
}
