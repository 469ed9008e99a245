/*
 * Layout that paints a scrim drawable over the system-window inset bands around its children. The
 * constructors read the drawable from the first styled attribute and switch drawing off.
 * fitSystemWindows keeps a copy of the insets, turns drawing on only if a scrim exists, and
 * requests a redraw. draw then paints the four bands after the children, so the scrim sits on top
 * of them.
 */
package com.ixlerel.dev11395.app108560;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface InsetsCallback {
    }

    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context c, AttributeSet attrs) {
        super(c, attrs);
        initAttributes(c, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        initAttributes(c, attrs, defStyle);
    }

    private void initAttributes(Context c, AttributeSet attrs, int defStyle) {
        final TypedArray a = c.obtainStyledAttributes(
                attrs,
                AppResourceIds.StyleableIds.ScrimInsetsFrameLayout,
                defStyle,
                0);
        if(a == null)
            return;
        // Index 0 of the styleable set is the scrim drawable, and it stays null if the attribute
        // is not set.
        scrim = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until insets arrive, since there is nothing to paint before then.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, and the children are not padded for them here.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset pins the bands to the view's visible edges while
            // its content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering the view as the drawable's callback lets the drawable's invalidations redraw
        // this view, and clearing it on detach drops that link.
        if(scrim != null)
            scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrim != null)
            scrim.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback i) {
        insetsCallback = i;
    }

}
