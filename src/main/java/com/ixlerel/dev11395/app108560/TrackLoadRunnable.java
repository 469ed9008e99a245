package com.ixlerel.dev11395.app108560;

/**
 * Shows track info using only the item's title and description, without loaded metadata.
 */
final class TrackLoadRunnable implements Runnable {
   final Podcast_1578748468_61332f653a_3bdd1b23f4 activity;
   final AudioItem item;

   TrackLoadRunnable(Podcast_1578748468_61332f653a_3bdd1b23f4 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Podcast_1578748468_61332f653a_3bdd1b23f4.access$3800(this.activity);
      Podcast_1578748468_61332f653a_3bdd1b23f4.access$4000(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // Cleared so no values from an earlier track remain in dialog 2.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Podcast_1578748468_61332f653a_3bdd1b23f4.access$3600(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
