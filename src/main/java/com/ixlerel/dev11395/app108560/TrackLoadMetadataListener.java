/*
 * Metadata callback that fills the activity's track-info fields for one item, then swaps dialog 3
 * for dialog 2 and clears infoTask and pendingTrackItem.
 */
package com.ixlerel.dev11395.app108560;

final class TrackLoadMetadataListener implements MetadataListener {
   final Podcast_1578748468_61332f653a_3bdd1b23f4 activity;
   final AudioItem item;

   TrackLoadMetadataListener(Podcast_1578748468_61332f653a_3bdd1b23f4 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.infoTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year set to empty strings so
      // values from an earlier track are not shown.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The scroll position restarts at zero for each new item.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.pendingTrackItem = null;
      this.activity.showDialog(2);
   }
}
