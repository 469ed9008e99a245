/*
 * Callback for a clicked item, given the clicked view and its BindingViewHolder.
 */
package com.ixlerel.dev11395.app108560;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View anchor, BindingViewHolder viewHolder);
}
