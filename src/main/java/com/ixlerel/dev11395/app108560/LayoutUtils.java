package com.ixlerel.dev11395.app108560;

import android.content.Context;

/**
 * Layout settings read from resources.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * Whether grids pick their column count from their width.
     */
    public static boolean useAdaptiveSpanCount(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_span_count);
    }

    /**
     * The width in pixels that a grid's default columns together aim for.
     */
    public static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
