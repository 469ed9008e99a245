/*
 * Binder holding its service only weakly, so the binder alone never keeps the service alive.
 */
package com.ixlerel.dev11395.app108560;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class WeakBinder<S> extends Binder {

    WeakReference<S> reference;

    public WeakBinder(S service) {
        reference = new WeakReference<>(service);
    }

}
