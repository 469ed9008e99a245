/*
 * Implements BindingViewSource by taking the title, subtitle, action and image views out of an
 * ItemBinding. Each getter checks the binding's type first. Any other binding class, or a null
 * binding, yields null, so callers must handle a null view.
 */
package com.ixlerel.dev11395.app108560;

import android.databinding.ViewDataBinding;
import android.view.View;

public final class BindingViewFinder implements BindingViewSource {
    @Override
    public final View getImageView(ViewDataBinding binding) {
        // instanceof is false for null, so a null binding returns null here instead of throwing.
        if (binding instanceof com.ixlerel.dev11395.app108560.binding.ItemBinding)
            return ((com.ixlerel.dev11395.app108560.binding.ItemBinding) binding).imageView;
        return null;
    }

    @Override
    public final View getActionView(ViewDataBinding binding) {
        if (binding instanceof com.ixlerel.dev11395.app108560.binding.ItemBinding)
            return ((com.ixlerel.dev11395.app108560.binding.ItemBinding) binding).actionView;
        return null;
    }

    @Override
    public final View getSubtitleView(ViewDataBinding binding) {
        if (binding instanceof com.ixlerel.dev11395.app108560.binding.ItemBinding)
            return ((com.ixlerel.dev11395.app108560.binding.ItemBinding) binding).subtitleView;
        return null;
    }

    @Override
    public final View getTitleView(ViewDataBinding binding) {
        if (binding instanceof com.ixlerel.dev11395.app108560.binding.ItemBinding)
            return ((com.ixlerel.dev11395.app108560.binding.ItemBinding) binding).titleView;
        return null;
    }
}
