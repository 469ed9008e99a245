package com.ixlerel.dev11395.app108560;

import android.os.Environment;

/**
 * Checks the cache's preconditions before a download or a delete.
 */
public final class ConnectivityCheck {

    private ConnectivityCheck() {
    }

    /** True when external storage, where the audio cache lives, is mounted for writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
