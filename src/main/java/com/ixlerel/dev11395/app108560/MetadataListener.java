/*
 * Receives the TrackInfo produced when a metadata load finishes.
 */
package com.ixlerel.dev11395.app108560;

public interface MetadataListener {
    void onMetadataLoaded(TrackInfo result);
}
