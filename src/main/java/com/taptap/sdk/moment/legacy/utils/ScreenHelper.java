/*
 * Applies the shared immersive full-screen settings to a window through ImmersiveUtils.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.view.Window;

import com.taptap.sdk.components.androidx.immersive.ImmersiveUtils;

public class ScreenHelper {
  public static void fullScreenImmersive(Window window) {
    ImmersiveUtils.INSTANCE.applyImmersiveSettgings(window);
  }
}
