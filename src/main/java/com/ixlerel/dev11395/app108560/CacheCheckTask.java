package com.ixlerel.dev11395.app108560;

import android.os.AsyncTask;

/**
 * Fetches a live stream's listener statistics in the background and hands them to its listener on
 * the main thread: ListenerStats.empty() when they could not be had.
 */
public final class CacheCheckTask extends AsyncTask<String, Void, ListenerStats>
        implements CancellableTask, Downloader.DownloaderListener {

    public interface Listener {
        void onStatsLoaded(ListenerStats stats);
    }

    private Listener listener;
    private ListenerStats stats = ListenerStats.empty();

    public CacheCheckTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        new Downloader(this).download(uris[0]);
        return stats;
    }

    @Override
    public void onComplete(ListenerStats stats) {
        this.stats = stats;
    }

    @Override
    public void onError(String html, int code) {
        stats = ListenerStats.empty();
    }

    @Override
    protected void onPostExecute(ListenerStats result) {
        if (!isCancelled() && listener != null)
            listener.onStatsLoaded(result);
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
