/*
 * An activity counts as alive only when it is non-null, not finishing and not destroyed.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.app.Activity;

public class ActivityUtils {
  public static boolean isActivityAlive(Activity activity) {
    return activity != null && !activity.isFinishing() && !activity.isDestroyed();
  }
}
