package com.ixlerel.dev11395.app108560;

/**
 * Common root of the app's callback interfaces.
 */
public interface BaseListener {
}
