/*
 * TextView that always reports itself as focused and forwards only focus gains to its superclass,
 * so behaviour that depends on focus, such as marquee scrolling, keeps running.
 */
package com.ixlerel.dev11395.app108560;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

  public ScrollingTextView(final Context context,
    final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  public ScrollingTextView(final Context context,
    final AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(final Context context) {
    super(context);
  }

  @Override
  protected void onFocusChanged(final boolean focused, final int direction,
    final Rect previouslyFocusedRect) {
    // Focus loss is never forwarded, so the superclass never reacts to losing focus.
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(final boolean focused) {
    // A lost window focus is likewise swallowed.
    if (focused) {
      super.onWindowFocusChanged(focused);
    }
  }

  @Override
  public boolean isFocused() {
    return true;
  }
}
