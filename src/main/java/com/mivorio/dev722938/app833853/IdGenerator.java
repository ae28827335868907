/*
 * Hands out increasing int codes from a process-wide atomic counter, starting at 1, so callers on
 * different threads get distinct values.
 */
package com.mivorio.dev722938.app833853;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents: matching ignores extras, so a reused code could return an earlier one.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    /** A code not handed out before in this process. */
    public static int next() {
        return LAST.incrementAndGet();
    }
}
