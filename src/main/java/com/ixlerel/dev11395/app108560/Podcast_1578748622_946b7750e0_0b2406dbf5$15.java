/*
 * Listens for a page download for one audio item. A finished download is passed with that item to
 * this$0.showTrackInfo; an error with status code -3 or -1 keeps the returned HTML in
 * this$0.lastBadHtml, and any other code is ignored.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578748622_946b7750e0_0b2406dbf5$15 implements PageDownloader.Listener
{
    Podcast_1578748622_946b7750e0_0b2406dbf5$15(Podcast_1578748622_946b7750e0_0b2406dbf5 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadedPage download)
    {
        this$0.showTrackInfo(val$item, download);
    }

    @Override
    public final void onDownloadError(String html, int statusCode)
    {
        if ((statusCode == -3) || (statusCode == -1))
        {
            this$0.lastBadHtml = html;
        }
    }

    final Podcast_1578748622_946b7750e0_0b2406dbf5 this$0;
    final AudioItem val$item;
}
