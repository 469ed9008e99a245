/*
 * Declares a broadcast receiver whose onReceive takes no action on any intent it receives.
 */
package com.ixlerel.dev11395.app108560;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // currently unhandled
    }
}
