/*
 * Runnable that opens dialog 2 for one item using only its title and description, with the artist,
 * album, year and Shoutcast text left empty.
 */
package com.ixlerel.dev11395.app108560;

final class TrackLoadRunnable implements Runnable {
   final Podcast_1578748468_61332f653a_3bdd1b23f4 activity;
   final AudioItem item;

   TrackLoadRunnable(Podcast_1578748468_61332f653a_3bdd1b23f4 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Matches the metadata listener's null-result path, so both leave the activity in the same
      // state.
      this.activity.removeDialog(3);
      this.activity.infoTask = null;
      this.activity.pendingTrackItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
