/*
 * Adds a global layout listener that resizes root whenever the visible frame changes.
 */
package com.taptap.sdk.moment.legacy.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/** 软键盘弹出时把 root 的高度缩到可见区域，使内容留在键盘上方。 */
public class AndroidBug5497Workaround {
  public static void assistActivity(final View root) {
    root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
      Rect visible = new Rect();
      root.getWindowVisibleDisplayFrame(visible);
      int[] location = new int[2];
      root.getLocationOnScreen(location);
      int full = root.getRootView().getHeight();
      // A hidden strip taller than a quarter of the full height counts as a keyboard. Example:
      // full 2400 and visible bottom 1400 give 1000 > 600, so the height becomes 1400 minus root's
      // top.
      int height = full - visible.bottom > full / 4
          ? visible.bottom - location[1] : ViewGroup.LayoutParams.MATCH_PARENT;
      ViewGroup.LayoutParams lp = root.getLayoutParams();
      // Only a changed height triggers requestLayout, so the listener does not loop on its own
      // layouts.
      if (lp != null && lp.height != height) {
        lp.height = height;
        root.requestLayout();
      }
    });
  }
}
