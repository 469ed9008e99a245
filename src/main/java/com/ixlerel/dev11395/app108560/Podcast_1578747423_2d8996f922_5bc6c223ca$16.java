/*
 * A metadata callback for one audio item. It removes dialog 3, fills the activity's track-info
 * fields from the item and the loaded metadata, then shows dialog 2.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578747423_2d8996f922_5bc6c223ca$16
    implements MetadataListener
{

    final Podcast_1578747423_2d8996f922_5bc6c223ca podcast;
    final AudioItem item;

    Podcast_1578747423_2d8996f922_5bc6c223ca$16(Podcast_1578747423_2d8996f922_5bc6c223ca podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast_1578747423_2d8996f922_5bc6c223ca.access$3800(podcast);
        podcast.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are blanked so values from a previously shown
        // item do not linger.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // access$3600 runs only after every track-info field is assigned. showingTrackInfo is set
        // before access$4000 and showDialog(2).
        Podcast_1578747423_2d8996f922_5bc6c223ca.access$3600(podcast);
        podcast.showingTrackInfo = true;
        Podcast_1578747423_2d8996f922_5bc6c223ca.access$4000(podcast);
        podcast.showDialog(2);
    }
}
