/*
 * RecyclerView view holder that keeps a data binding and its root view, a mutable set of
 * HolderListener objects, and one Glide Request held through RequestHolder.
 */
package com.ixlerel.dev11395.app108560;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

public final class BindingViewHolder
        extends RecyclerView.ViewHolder
        implements RequestHolder {
    public final ViewDataBinding binding;

    public Set<HolderListener> listeners = new android.support.v4.util.ArraySet<>();
    private Request request;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
        // Passes this holder into the binding under variable id 49, so the layout can refer to it.
        this.binding.setVariable(49, this);
    }

    @Override
    public final void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public final Request getRequest() {
        return request;
    }
}
