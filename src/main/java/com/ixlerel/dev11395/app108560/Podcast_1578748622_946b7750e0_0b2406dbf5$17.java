/*
 * Shows the track-info dialog 2 for one item with only its title and description, clearing artist,
 * album, year and shoutcast text. It first removes dialog 3 and the old track-info dialog, then
 * resets the dialog before filling the fields.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578748622_946b7750e0_0b2406dbf5$17 implements Runnable
{
    Podcast_1578748622_946b7750e0_0b2406dbf5$17(Podcast_1578748622_946b7750e0_0b2406dbf5 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.removeTrackInfoDialog();
        this$0.resetTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.setupTrackInfoButtons();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Podcast_1578748622_946b7750e0_0b2406dbf5 this$0;
    final AudioItem val$item;
}
