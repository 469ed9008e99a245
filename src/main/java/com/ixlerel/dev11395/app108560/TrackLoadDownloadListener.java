/*
 * Downloader callback tied to one activity and one item: on completion it passes the item and
 * stats to loadTrackInfo, and errors only touch lastBadHtml.
 */
package com.ixlerel.dev11395.app108560;

final class TrackLoadDownloadListener implements Downloader.DownloaderListener {
   final Podcast_1578748468_61332f653a_3bdd1b23f4 activity;
   final AudioItem item;

   TrackLoadDownloadListener(Podcast_1578748468_61332f653a_3bdd1b23f4 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onComplete(ListenerStats stats) {
      this.activity.loadTrackInfo(this.item, stats);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 store the returned HTML; any other code leaves lastBadHtml unchanged.
      if (code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
