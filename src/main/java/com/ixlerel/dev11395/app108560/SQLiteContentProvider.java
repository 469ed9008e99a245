/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean flag.
 */
package com.ixlerel.dev11395.app108560;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();
}
