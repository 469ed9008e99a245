package com.ixlerel.dev11395.app108560;

/**
 * Callback for deleting a merged cache file. The outcome is ignored, and mergeLoaded marks the
 * file not found whether or not the delete succeeds.
 */
final class MergeDeleteCallback implements FileDeleteTask.FileDeleteCallback {

    final AudioCacheService service;
    final String path;

    MergeDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean success) {
        // nothing to do once the merged cache file has been deleted
    }
}
