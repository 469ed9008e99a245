/*
 * Turns byte counts, byte progress, percentages and durations into display strings. Both byte
 * methods load unit labels from R.array.bytesizes and use the built-in labels if that fails. They
 * then walk the units from largest to smallest and format with the first unit the value reaches.
 */
package com.ixlerel.dev11395.app108560;

import android.content.Context;
import android.content.res.Resources;

@SuppressWarnings({"unused", "UnusedReturnValue", "WeakerAccess"})
public final class ByteSizeFormatter {

    // Powers of 1024 from 2^40 down to 1, largest first; BYTE_UNIT_LABELS and the resource array
    // are indexed in step with it.
    static final long[] BYTE_UNITS = {1099511627776L, 1073741824L, 1048576L, 1024L, 1L};
    static final String[] BYTE_UNIT_LABELS = {"TB", "GB", "MB", "KB", "bytes"};

    /**
     * Casts {@code l} to an {@code int}.
     *
     * @param l a {@code long} value
     * @return the same value as an {@code int}
     * @throws IllegalArgumentException if the value does not fit in an {@code int}
     */
    public static int toIntExact(long l) {
        // The cast keeps only the low 32 bits, so a changed value means it did not fit; e.g.
        // 2147483648L casts to -2147483648 and throws.
        if ((int) l != l)
            throw new IllegalArgumentException(l + " cannot be cast to int without changing its value.");
        return (int) l;
    }

    public static String formatByteSize(Context context, long size, String template) {
        String[] unitLabels = null;
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                try {
                    unitLabels = resources.getStringArray(R.array.bytesizes);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // A label array with fewer than five entries would run out at the smaller units, so the
        // whole default set is used instead.
        if (unitLabels == null || unitLabels.length < BYTE_UNITS.length)
            unitLabels = BYTE_UNIT_LABELS;
        String s = "<unknown> bytes";
        double quotient = (double) size;
        for (int i = 0, l = BYTE_UNITS.length; i < l; i++) {
            double d = BYTE_UNITS[i];
            double q = quotient / d;
            // The first unit giving at least 1 wins; e.g. 1536 / 1024 = 1.5, formatted with the KB
            // label. Zero or negative sizes match no unit and keep the placeholder.
            if (q >= 1) {
                s = String.format(template, q, unitLabels[i]);
                break;
            }
        }
        return s;
    }

    public static String formatByteProgress(Context context, long received, long total, String template) {
        String[] unitLabels = null;
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                try {
                    unitLabels = resources.getStringArray(R.array.bytesizes);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        if (unitLabels == null || unitLabels.length < BYTE_UNITS.length)
            unitLabels = BYTE_UNIT_LABELS;
        String s = "0 of <unknown> bytes";
        double quotient = (double) total;
        for (int i = 0, l = BYTE_UNITS.length; i < l; i++) {
            double d = BYTE_UNITS[i];
            double q = quotient / d;
            if (q >= 1) {
                // The unit is picked from total alone and received is divided by the same unit, so
                // both numbers share one label. The template receives received, total and label,
                // in that order.
                s = String.format(template, (double) received / (double) BYTE_UNITS[i], q, unitLabels[i]);
                break;
            }
        }
        return s;
    }

    /**
     * Format string from numeric parts value and maximum.
     *
     * @param value numeric part
     * @param max   maximum value
     * @return formatted string
     */
    public static String formatPercent(int value, int max) {
        // e.g. 1 of 3 is 33.33, printed as 33%; a max of 0 gives Infinity or NaN text, not an
        // exception.
        return String.format("%.0f%%", (double) value / (double) max * 100);
    }

    public static String formatDuration(int totalSeconds) {
        // e.g. 3725 seconds gives 1:02:05, and 125 gives 2:05. Zero or negative input gives 0:00.
        if (totalSeconds >= 3600) {
            return String.format("%d:%02d:%02d", totalSeconds / 3600,
                    (totalSeconds % 3600) / 60, totalSeconds % 60);
        }
        if (totalSeconds > 0)
            return String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60);
        return "0:00";
    }

    public static String formatDurationMillis(int totalMillis) {
        // Integer division truncates, so 1999 ms shows as 0:01.
        return formatDuration(totalMillis / 1000);
    }

}
