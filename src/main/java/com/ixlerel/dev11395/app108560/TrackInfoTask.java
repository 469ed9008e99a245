package com.ixlerel.dev11395.app108560;

/**
 * A running lookup of a track's info, which the list screen keeps so that it can cancel it.
 */
public interface TrackInfoTask {

    /**
     * Stops the lookup; a cancelled lookup never calls its listener.
     */
    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * Receives a track's tags one by one rather than as a TrackInfo.
     */
    abstract class Listener implements MetadataListener {

        @Override
        public final void onMetadataLoaded(TrackInfo result) {
            onMetadataLoaded(result.title, result.album, result.artist, result.year);
        }

        public abstract void onMetadataLoaded(String title, String album, String artist, String year);
    }
}
