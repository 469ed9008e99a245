/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev11395.app108560;

import android.widget.Toast;

final class Podcast_1578747423_2d8996f922_5bc6c223ca$18
    implements Runnable
{

    final Podcast_1578747423_2d8996f922_5bc6c223ca podcast;

    Podcast_1578747423_2d8996f922_5bc6c223ca$18(Podcast_1578747423_2d8996f922_5bc6c223ca podcast1)
    {
        podcast = podcast1;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
