/*
 * Robolectric tests for four layout helpers: a grid layout manager that recomputes its column
 * count once laid out, a RecyclerView that drops its adapter when detached, a frame layout that
 * paints a foreground over its insets, and a finder and holder built on a row binding. Each test
 * builds its views by hand inside a resumed activity and checks their state or drawn pixels
 * directly.
 */
package com.ixlerel.dev11395.app108560;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutViewsTest {

    /**
     * setup() takes the activity through create, start and resume, and JUnit makes a new test
     * instance per method, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * It reports zero items, so layout never asks it to create or bind a holder; it exists only as
     * a non-null adapter that the recycler can let go of.
     */
    private static final class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }

    @Test
    public void columnGridPicksSpanCountFromWidthOnceLaidOut() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        FrameLayout root = new FrameLayout(activity);
        // The fixed 1440px width is the input the manager derives its column count from.
        root.addView(recycler, new FrameLayout.LayoutParams(1440, 100));
        activity.setContentView(root);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        // Before the looper runs there has been no layout pass, so the count is still the 2 given
        // to the constructor.
        assertEquals(2, manager.getSpanCount());

        // Idling the main looper runs the pending measure and layout, which is when the manager
        // recomputes the count.
        shadowOf(Looper.getMainLooper()).idle();

        // 600dp at density 1 over 2 default columns aims at 300px columns: 1440 / 5 = 288 is closest.
        assertEquals(5, manager.getSpanCount());

        // Attached again at the same width, it keeps the same count.
        root.removeView(recycler);
        // Detaching and re-adding at the same width must not drift the count away from 5.
        root.addView(recycler, new FrameLayout.LayoutParams(1440, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewReleasesItsAdapter() {
        FrameLayout root = new FrameLayout(activity);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        root.addView(recycler);
        activity.setContentView(root);
        recycler.setAdapter(new EmptyAdapter());

        // Removing the view from its parent detaches it, and the detach alone must clear the
        // adapter.
        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }

    @Test
    public void scrimInsetsDrawsTheStyleableForegroundOverTheInsets() {
        // The attribute set gives opaque red as the inset foreground, which the pixel checks below
        // look for.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // With no insets received yet the layout has nothing of its own to draw, so drawing stays
        // switched off.
        assertTrue(layout.willNotDraw());

        // A 10px top inset is what turns drawing on.
        layout.fitSystemWindows(new Rect(0, 10, 0, 0));
        assertFalse(layout.willNotDraw());
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // y=5 lies inside the 10px top inset band, so it is painted red, while y=50 is content
        // area and stays fully transparent (0).
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(0, bitmap.getPixel(50, 50));
    }

    @Test
    public void bindingViewFinderAndHolderUseTheRowBinding() {
        // Inflated with no parent and attachToParent false, so the binding's root stands alone.
        com.ixlerel.dev11395.app108560.binding.ItemBinding binding =
                com.ixlerel.dev11395.app108560.binding.ItemBinding.inflate(activity.getLayoutInflater(), null, false);
        BindingViewFinder finder = new BindingViewFinder();

        assertSame(binding.titleView, finder.getTitleView(binding));
        assertSame(binding.subtitleView, finder.getSubtitleView(binding));
        assertSame(binding.actionView, finder.getActionView(binding));
        assertSame(binding.imageView, finder.getImageView(binding));
        assertEquals(R.id.title, binding.titleView.getId());
        // A null binding gives null rather than throwing.
        assertNull(finder.getTitleView(null));

        BindingViewHolder holder = new BindingViewHolder(binding);
        // The holder's itemView is the binding's root view itself.
        assertSame(binding.getRoot(), holder.itemView);
    }
}
