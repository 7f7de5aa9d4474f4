/*
 * Shows the moment dialog on the top activity and remembers it in static fields. showMomentDialog
 * builds a url_extra argument, stores the dialog and activity, and watches fragment lifecycle so
 * that a pending show callback runs once the dialog resumes. setMomentShowCallback runs the
 * callback at once if the dialog is already showing; either way it is posted to the main thread at
 * most once.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker;
import com.taptap.sdk.moment.legacy.widget.dialog.MomentDialog;

public class TapTapMomentPlatform {
  private static MomentDialog dialog;
  private static Activity activity;
  private static Runnable showCallback;

  public static void showMomentDialog(Bundle bundle) {
    Activity top = TapActivityLifecycleTracker.INSTANCE.getTopActivity();
    // With no tracked top activity, nothing is shown and no state changes.
    if (top == null) {
      return;
    }
    // url_extra: ?show_type=<n>[&params=<URL 编码的 JSON>]
    String params = bundle.getString("params");
    // Example: show_type 1 with params {"a":1} gives ?show_type=1&params=%7B%22a%22%3A1%7D.
    bundle.putString("url_extra", "?show_type=" + bundle.getInt("show_type")
        + (params == null ? "" : "&params=" + Uri.encode(params)));
    final MomentDialog shown = new MomentDialog();
    shown.setArguments(bundle);
    dialog = shown;
    activity = top;
    top.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
      @Override
      public void onFragmentResumed(FragmentManager fm, Fragment f) {
        if (f == shown) {
          runShowCallback();
        }
      }

      @Override
      public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        if (f == shown) {
          // The listener removes itself once its own dialog is destroyed.
          fm.unregisterFragmentLifecycleCallbacks(this);
        }
      }
    }, false);
    shown.show(top.getFragmentManager(), "moment");
  }

  public static boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }

  public static Activity getActivity() {
    return activity;
  }

  public static void setMomentShowCallback(Runnable callback) {
    showCallback = callback;
    if (isShowing()) {
      runShowCallback();
    }
  }

  private static void runShowCallback() {
    final Runnable callback = showCallback;
    // Cleared before posting, so a second trigger finds nothing to run.
    showCallback = null;
    if (callback != null) {
      new Handler(Looper.getMainLooper()).post(callback);
    }
  }

  public static void closeMomentDialog() {
    if (dialog != null) {
      dialog.dismissAllowingStateLoss();
      dialog = null;
    }
  }
}
