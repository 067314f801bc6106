/*
 * Counts up from 1 in a static AtomicInteger, so calls from different threads each get their own
 * code; the count starts over when the process restarts.
 */
package com.belletix.djalanwalkeroffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each different from the ones before, so PendingIntents whose intents
 * differ only in their extras are not taken for the same one.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
