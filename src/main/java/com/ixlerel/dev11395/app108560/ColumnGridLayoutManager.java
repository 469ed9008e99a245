/*
 * Picks a grid column count so that each column's width lands near a preferred width, and redoes
 * the pick once the attached RecyclerView has a real width. The constructor's value serves as the
 * starting span count. Attaching stores a weak reference to the view and recalculates at once. If
 * the view still has zero width, a one-shot layout listener recalculates after the first layout
 * pass. Detaching clears the reference, so any later calculation just returns the default.
 */
package com.ixlerel.dev11395.app108560;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnWidth;
    /**
     * Held weakly so the layout manager does not keep a detached RecyclerView alive; an empty
     * reference makes calculateSpanCount return its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView;

    public ColumnGridLayoutManager(android.content.Context context, int columnWidth) {
        super(context, columnWidth);
        this.columnWidth = columnWidth;
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // columnWidth keeps the constructor value, so later recalculations scan upward from it
        // rather than from the current count.
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(columnWidth));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(final int defaultSpanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) return defaultSpanCount;
        final int width = recyclerView.getWidth();
        if (width == 0) {
            // The width is unknown until the first layout, so the default is used for now and the
            // listener redoes the calculation once the width is set.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }
        int spanCount = defaultSpanCount;
        final Context context = recyclerView.getContext();
        if (LayoutUtils.useAdaptiveSpanCount(context)) {
            // Worked example: with a preferred width of 600 and a default of 2, the target column
            // width is 300. For a view width of 1080, counts 2, 3, 4 and 5 give columns of 540,
            // 360, 270 and 216, which are 240, 60, 30 and 84 away from 300. The scan stops at 5
            // and returns 4.
            int optimalColumnWidth = LayoutUtils.getPreferredGridWidth(context) / defaultSpanCount;
            int least = Integer.MAX_VALUE;
            // scan divider values: defaultSpanCount + 0..8
            int sc = defaultSpanCount;
            for (int scan = 0; scan < 9; scan++) {
                int oSpanCount = defaultSpanCount + scan;
                // Calculate difference. If it's decreased -> update the spanCount. Else -> do nothing
                int scanVal = width / oSpanCount;
                int current = Math.abs(scanVal - optimalColumnWidth);
                if (current < least) {
                    sc = oSpanCount;
                    least = current;
                } else if (current > least) { // if it's increased -> no point to go further
                    break;
                }
            }
            spanCount = sc;
        } else {
            recyclerView.getWidth();
        }
        return spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;

            // removeOnGlobalLayoutListener only exists from API 16, so older devices use the
            // deprecated name. Removing first makes this listener run only once.
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager lm = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Applies the result to whichever GridLayoutManager the view holds at this moment,
            // starting again from this manager's constructor value.
            lm.setSpanCount(calculateSpanCount(columnWidth));
        }
    }
}
