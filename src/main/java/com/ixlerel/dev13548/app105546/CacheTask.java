package com.ixlerel.dev13548.app105546;

/**
 * The cancel flag of one cache map load or save.
 */
public class CacheTask implements CancellableTask {
    /**
     * volatile, so a cancel from one thread is seen on the worker's next check.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
