/*
 * Metadata callback bound to one audio item that dismisses dialog 3, fills the outer object's
 * track fields and then shows dialog 2. Title and description always come from the item, while
 * artist, album and year come from trackInfo when it is present.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578747649_9bef825033_29ba244538$16 implements MetadataListener {
    final Podcast_1578747649_9bef825033_29ba244538 outer;
    final /* synthetic */ AudioItem f$item;

    Podcast_1578747649_9bef825033_29ba244538$16(final Podcast_1578747649_9bef825033_29ba244538 podcast_1578747649_9bef825033_29ba244538, final AudioItem audioItem) {
        outer = podcast_1578747649_9bef825033_29ba244538;
        f$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Podcast_1578747649_9bef825033_29ba244538.access$3800(outer);
        outer.trackTitle = f$item.title;
        // A null trackInfo blanks artist, album and year rather than leaving the previous track's
        // values.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The shoutcast field is always cleared here.
        outer.trackShoutcast = "";
        outer.trackDescription = f$item.description;
        Podcast_1578747649_9bef825033_29ba244538.access$3600(outer);
        outer.showingTrackInfo = true;
        Podcast_1578747649_9bef825033_29ba244538.access$4000(outer);
        // Shown only after every field and showingTrackInfo are set.
        outer.showDialog(2);
    }
}
