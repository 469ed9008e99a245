/*
 * Handles loaded track metadata for one item: it removes dialog 3 and the current track-info
 * dialog, fills this$0's track-info fields from the item and the metadata, sets up the buttons and
 * shows dialog 2.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578748622_946b7750e0_0b2406dbf5$16 implements TrackMetadataListener
{
    Podcast_1578748622_946b7750e0_0b2406dbf5$16(Podcast_1578748622_946b7750e0_0b2406dbf5 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        this$0.removeDialog(3);
        this$0.removeTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        // Null metadata sets artist, album and year to empty strings, so nothing from an earlier
        // track carries over; the shoutcast text is always cleared.
        if (metadata != null)
        {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.setupTrackInfoButtons();
        this$0.showingTrackInfo = true;
        // The reset comes after the fields and buttons are set here, whereas the $17 runnable
        // resets before it fills them.
        this$0.resetTrackInfoDialog();
        this$0.showDialog(2);
    }

    final Podcast_1578748622_946b7750e0_0b2406dbf5 this$0;
    final AudioItem val$item;
}
