/*
 * Runnable that removes dialog 3 from the given activity and then shows a long toast saying the
 * track info could not be obtained.
 */
package com.ixlerel.dev11395.app108560;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
   final Podcast_1578748468_61332f653a_3bdd1b23f4 activity;

   TrackInfoFailureRunnable(Podcast_1578748468_61332f653a_3bdd1b23f4 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
