package com.ixlerel.dev11395.app108560;

/**
 * Resource ids that the views look up by name of their own.
 */
public final class AppResourceIds {

    private AppResourceIds() {
    }

    public static final class StyleableIds {

        /**
         * The ScrimInsets layouts' attributes; index 0 is the inset foreground drawable.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableIds() {
        }
    }
}
