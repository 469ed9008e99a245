/*
 * Single method that finds an item's image view inside a data binding.
 */
package com.ixlerel.dev11395.app108560;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemImageViewProvider {

    View getItemImageViewFromBinding(ViewDataBinding binding);

}
