package com.ixlerel.dev13548.app105546;

/**
 * Work that another thread can ask to stop.
 */
public interface CancellableTask {

    /**
     * A request only; nothing here stops running work by itself.
     */
    void cancel();

    boolean isCancelled();
}
