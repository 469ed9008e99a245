package com.ixlerel.dev11395.app108560;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so a launch can wait for something else (an interstitial ad) to
 * finish first.
 */
final class ActivityLaunchAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
