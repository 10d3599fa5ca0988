/*
 * Hands out int request codes from one process-wide counter that starts at the clock in seconds;
 * each call atomically takes the next value, so concurrent callers get distinct codes.
 */
package com.daltalix.bestcoveranime;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The count starts from the clock, so codes of an earlier run of
 * the app are unlikely to come back.
 */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    /**
     * A code not handed out before in this process.
     */
    public static int nextId() {
        return next.incrementAndGet();
    }
}
