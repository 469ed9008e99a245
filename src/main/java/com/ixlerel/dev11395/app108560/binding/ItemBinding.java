package com.ixlerel.dev11395.app108560.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlerel.dev11395.app108560.R;

/**
 * Binding of the podcast list row layout, as the data binding compiler would generate it: the
 * row's views, and the holder variable that a BindingViewHolder sets.
 */
public class ItemBinding extends ViewDataBinding {

    /** Id of the layout variable "holder". */
    public static final int VARIABLE_HOLDER = 49;

    @NonNull
    public final ImageView actionView;
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final TextView subtitleView;
    @NonNull
    public final TextView titleView;
    @Nullable
    private Object holder;

    public ItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        actionView = root.findViewById(R.id.action);
        imageView = root.findViewById(R.id.image);
        subtitleView = root.findViewById(R.id.subtitle);
        titleView = root.findViewById(R.id.title);
        setRootTag(root);
    }

    /**
     * Inflates the row layout and binds it.
     */
    @NonNull
    public static ItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
                                      boolean attachToRoot) {
        View view = inflater.inflate(R.layout.podcast_list_row_podcast_1578748468_61332f653a_3bdd1b23f4, root, false);
        if (attachToRoot && root != null)
            root.addView(view);
        return new ItemBinding(null, view);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (variableId != VARIABLE_HOLDER)
            return false;
        holder = variable;
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The layout observes no fields.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The layout has no binding expressions: the adapter fills the views itself.
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
