package com.ixlerel.dev11395.app108560;

/**
 * A background track info lookup that can be cancelled; AsyncTask's cancel implements it.
 */
public interface CancellableTask extends TrackInfoTask {
}
