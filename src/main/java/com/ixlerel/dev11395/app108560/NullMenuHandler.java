/*
 * BaseMenuHandler that does nothing: it reports itself unsupported, sets up no drawer and opens no
 * menu. Its menu resource is 0, so every method returns false or 0.
 */
package com.ixlerel.dev11395.app108560;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullMenuHandler extends BaseMenuHandler {

    @Override
    public final boolean setupDrawer(Activity activity, ViewGroup drawer, int navigationMode) {
        return false;
    }

    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final boolean openMenu(Activity activity, View anchor) {
        return false;
    }

    @Override
    protected final int getMenuResource() {
        return 0;
    }
}
