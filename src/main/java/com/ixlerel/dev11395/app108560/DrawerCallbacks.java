/*
 * Adds no members; it only gives BaseListener a separate type.
 */
package com.ixlerel.dev11395.app108560;

public interface DrawerCallbacks extends BaseListener {
}
