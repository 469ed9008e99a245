package com.ixlerel.dev11395.app108560;

/**
 * Read access to the cache state of episodes, handed to the list adapter so that rows can show
 * each episode's status and position.
 */
public interface CacheSnapshot {

    /** The kept playback position of the episode, -1 when none. */
    int getItemPosition(String fromUri);

    /** The cache state of the episode, NONE when it is not known. */
    CacheItem.CacheState getItemStatus(String fromUri);
}
