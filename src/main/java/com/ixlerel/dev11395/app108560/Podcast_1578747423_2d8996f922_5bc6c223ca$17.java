/*
 * A fallback that shows the same track-info dialog as the metadata callback but uses only the
 * item's title and description, blanking every other field. Unlike that callback, it calls
 * access$4000 before the fields are set and before showingTrackInfo becomes true.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578747423_2d8996f922_5bc6c223ca$17
    implements Runnable
{

    final Podcast_1578747423_2d8996f922_5bc6c223ca podcast;
    final AudioItem item;

    Podcast_1578747423_2d8996f922_5bc6c223ca$17(Podcast_1578747423_2d8996f922_5bc6c223ca podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast_1578747423_2d8996f922_5bc6c223ca.access$3800(podcast);
        Podcast_1578747423_2d8996f922_5bc6c223ca.access$4000(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast_1578747423_2d8996f922_5bc6c223ca.access$3600(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
