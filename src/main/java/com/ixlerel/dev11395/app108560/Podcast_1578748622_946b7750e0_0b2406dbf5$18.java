/*
 * Closes dialog 3 and shows a toast for the unable_to_get_track_info string, using this$0 as the
 * Context.
 */
package com.ixlerel.dev11395.app108560;

import android.widget.Toast;

final class Podcast_1578748622_946b7750e0_0b2406dbf5$18 implements Runnable
{
    Podcast_1578748622_946b7750e0_0b2406dbf5$18(Podcast_1578748622_946b7750e0_0b2406dbf5 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast_1578748622_946b7750e0_0b2406dbf5 this$0;
}
