/*
 * Single shared instance that reports whether a window has a display cutout. It returns false
 * before Android P, and also when the decor view has no insets yet because it is not attached.
 */
package com.taptap.sdk.moment.legacy.utils.notch;

import android.os.Build;
import android.view.WindowInsets;
import android.view.Window;

public class NotchTools {
  private static final NotchTools INSTANCE = new NotchTools();

  public static NotchTools getFullScreenTools() {
    return INSTANCE;
  }

  public boolean isNotchScreen(Window window) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      return false;
    }
    WindowInsets insets = window.getDecorView().getRootWindowInsets();
    return insets != null && insets.getDisplayCutout() != null;
  }
}
