/*
 * Contract for finding the title, subtitle, action and image views inside a data binding.
 * Implementations may return null.
 */
package com.ixlerel.dev11395.app108560;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface BindingViewSource {

    View getTitleView(ViewDataBinding binding);

    View getSubtitleView(ViewDataBinding binding);

    View getActionView(ViewDataBinding binding);

    View getImageView(ViewDataBinding binding);

}
