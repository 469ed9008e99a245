/*
 * Dismisses dialog 3 and shows a message that track information could not be obtained.
 */
package com.ixlerel.dev11395.app108560;

import android.widget.Toast;

final class Podcast_1578747649_9bef825033_29ba244538$18 implements Runnable {
    final Podcast_1578747649_9bef825033_29ba244538 outer;

    Podcast_1578747649_9bef825033_29ba244538$18(final Podcast_1578747649_9bef825033_29ba244538 podcast_1578747649_9bef825033_29ba244538) {
        outer = podcast_1578747649_9bef825033_29ba244538;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration argument 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
