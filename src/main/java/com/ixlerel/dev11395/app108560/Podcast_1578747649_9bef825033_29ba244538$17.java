/*
 * Does the same update as the metadata callback without metadata: it dismisses dialog 3, fills the
 * outer track fields from the item alone with artist, album, year and shoutcast blank, and shows
 * dialog 2.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578747649_9bef825033_29ba244538$17 implements Runnable {
    final Podcast_1578747649_9bef825033_29ba244538 outer;
    final /* synthetic */ AudioItem f$item;

    Podcast_1578747649_9bef825033_29ba244538$17(final Podcast_1578747649_9bef825033_29ba244538 podcast_1578747649_9bef825033_29ba244538, final AudioItem audioItem) {
        outer = podcast_1578747649_9bef825033_29ba244538;
        f$item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast_1578747649_9bef825033_29ba244538.access$3800(outer);
        // Unlike the metadata callback, this call runs before the fields are filled rather than
        // after.
        Podcast_1578747649_9bef825033_29ba244538.access$4000(outer);
        outer.trackTitle = f$item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = f$item.description;
        Podcast_1578747649_9bef825033_29ba244538.access$3600(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
