/*
 * A download listener bound to one activity and one audio item. It passes received stats, together
 * with the item, to the activity's access$2300 helper. On error codes -3 or -1 it keeps the error
 * string in lastBadHtml, and it ignores any other code.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578747423_2d8996f922_5bc6c223ca$15
    implements CacheCheckTask.DownloaderListener
{

    final Podcast_1578747423_2d8996f922_5bc6c223ca podcast;
    final AudioItem item;

    Podcast_1578747423_2d8996f922_5bc6c223ca$15(Podcast_1578747423_2d8996f922_5bc6c223ca podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onStatsReceived(ListenerStats listenerstats)
    {
        Podcast_1578747423_2d8996f922_5bc6c223ca.access$2300(podcast, item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }
}
