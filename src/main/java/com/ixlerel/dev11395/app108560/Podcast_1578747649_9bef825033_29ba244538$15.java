/*
 * Downloader callback bound to one audio item: a finished download is passed with that item to a
 * static handler on the outer object, and the text of responses with code -3 or -1 is stored in
 * its lastBadHtml.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578747649_9bef825033_29ba244538$15 implements Downloader.DownloaderListener {
    final Podcast_1578747649_9bef825033_29ba244538 outer;
    final /* synthetic */ AudioItem f$item;

    Podcast_1578747649_9bef825033_29ba244538$15(final Podcast_1578747649_9bef825033_29ba244538 podcast_1578747649_9bef825033_29ba244538, final AudioItem audioItem) {
        outer = podcast_1578747649_9bef825033_29ba244538;
        f$item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Podcast_1578747649_9bef825033_29ba244538.access$2300(outer, f$item, result);
    }

    @Override
    public final void onResponse(final String s, final int n) {
        // Other codes are ignored; -3 falls through to -1.
        switch (n) {
        default:
            return;
        case -3:
        case -1:
            outer.lastBadHtml = s;
        }
    }
}
