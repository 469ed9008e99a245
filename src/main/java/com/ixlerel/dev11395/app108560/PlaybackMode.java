package com.ixlerel.dev11395.app108560;

/**
 * How the episode screen plays a remote episode that is not in the cache yet: streamed from its
 * URL, or downloaded into the cache first and played from there.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
