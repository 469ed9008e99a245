/*
 * Stand-in for the ad library, which is not rebuilt: no ad is ever shown. A banner's container
 * stays hidden and an interstitial's follow-up action runs at once.
 */
package com.ixlerel.dev11395.app108560;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the container; hides the container instead. */
    public static void showBanner(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    /** Would show an interstitial before the action; runs the action at once. */
    public static void showInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    /** Would refresh the ads when a screen comes back; there are none. */
    public static void onActivityRestart() {
    }
}
