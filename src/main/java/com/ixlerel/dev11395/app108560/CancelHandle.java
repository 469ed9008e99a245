package com.ixlerel.dev11395.app108560;

/**
 * Lets one thread ask a long read or write running on another thread to stop.
 */
public interface CancelHandle {

    /** Asks the work to stop at its next check. */
    void cancel();

    boolean isCancelled();
}
