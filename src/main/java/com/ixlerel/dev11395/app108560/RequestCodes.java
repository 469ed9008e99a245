package com.ixlerel.dev11395.app108560;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. PendingIntents whose intents differ only in their
 * extras are matched as equal, so each one built with other extras needs a code of its own.
 */
public final class RequestCodes {

    /**
     * Starts above the fixed codes the screens use (1 to 3 and 50).
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * Returns a code not returned before in this process.
     */
    public static int next() {
        return NEXT.getAndIncrement();
    }
}
