package com.ixlerel.dev11395.app108560;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A screen's navigation or menu handler: sets up its drawer and opens its menu.
 */
public abstract class BaseMenuHandler {

    /**
     * Sets up the navigation drawer; returns whether one was set up.
     */
    public abstract boolean setupDrawer(Activity activity, ViewGroup drawer, int navigationMode);

    /**
     * Whether this handler has a menu to show.
     */
    protected abstract boolean isSupported();

    /**
     * Opens the menu from the anchor view; returns whether it opened.
     */
    protected abstract boolean openMenu(Activity activity, View anchor);

    /**
     * The menu resource shown, or 0 for none.
     */
    protected abstract int getMenuResource();
}
