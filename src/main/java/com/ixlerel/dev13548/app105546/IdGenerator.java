package com.ixlerel.dev13548.app105546;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes, so that PendingIntents do not replace one another. */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // Starts at 1 and counts up within one process; the count starts again after a restart.
        return lastId.incrementAndGet();
    }
}
