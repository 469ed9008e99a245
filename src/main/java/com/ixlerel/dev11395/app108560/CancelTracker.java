package com.ixlerel.dev11395.app108560;

/**
 * A CancelHandle for one piece of work; the flag is volatile because it is set on the main thread
 * and read on a worker thread.
 */
public final class CancelTracker implements CancelHandle {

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
