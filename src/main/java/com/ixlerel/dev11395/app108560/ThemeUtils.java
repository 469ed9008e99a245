package com.ixlerel.dev11395.app108560;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads values out of the app's themes for screens that colour their own views.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource (e.g. a theme) that a theme attribute points to, or 0 when the context's theme
     * does not set it.
     */
    static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * The primary text colour that the given theme style gives, read through its parents; white
     * when the style sets none.
     */
    static int getThemeStyle(Context context, int styleRes) {
        TypedArray a = context.getTheme().obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour made fully opaque, so that used as a tint it does not fade what it colours.
     */
    static int getThemeColor(int color) {
        return color | 0xFF000000;
    }
}
