package com.ixlerel.dev11395.app108560;

/**
 * Listens to a BindingViewHolder; holders keep a set of them.
 */
public interface HolderListener {
}
