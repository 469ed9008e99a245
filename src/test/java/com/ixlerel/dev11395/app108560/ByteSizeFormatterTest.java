/*
 * Checks ByteSizeFormatter under Robolectric so unit names come from the app's resources: 1536
 * bytes gives 1.5 KB and 5L<<20 of 20L<<20 gives 5.0 of 20.0 MB.
 */
package com.ixlerel.dev11395.app108560;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteSizeFormatterTest {

    @Test
    public void formatsSizesProgressAndDurationsWithResourceUnits() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.5 KB", ByteSizeFormatter.formatByteSize(context, 1536, "%.1f %s"));
        assertEquals("5.0 of 20.0 MB",
                ByteSizeFormatter.formatByteProgress(context, 5L << 20, 20L << 20, "%.1f of %.1f %s"));
        // A zero total gives the unknown text; 3723 s is 1:02:03, and 1999 ms is cut down to 0:01.
        assertEquals("0 of <unknown> bytes", ByteSizeFormatter.formatByteProgress(context, 0, 0, "%.1f of %.1f %s"));
        assertEquals("1:02:03", ByteSizeFormatter.formatDuration(3723));
        assertEquals("0:01", ByteSizeFormatter.formatDurationMillis(1999));
    }
}
