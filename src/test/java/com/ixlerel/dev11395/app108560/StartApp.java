package com.ixlerel.dev11395.app108560;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app from its launcher entry under Robolectric on the
 * stub server and prints what the episode list shows. Not named *Test, so the normal run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRunner run = new AppRunner();
        Activity screen = run.launch();
        System.out.println("Started " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + "):");
        for (String row : run.rows())
            System.out.println("  " + row);
        run.close();
    }
}
