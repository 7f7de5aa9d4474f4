/*
 * Shows a full-width dialog at the bottom of the screen, with one action button above a cancel
 * button. A static field tracks the sheet on screen, so showing a new sheet first closes the
 * previous one.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taptap.sdk.moment.R;

/** 底部菜单：一个操作按钮和取消。 */
public class BottomSheet {
  private static Dialog current;

  public static void show(Activity activity, String action, Runnable onAction) {
    dismissWhenShow();
    Dialog dialog = new Dialog(activity);
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(button(activity, action, dialog, onAction));
    layout.addView(button(activity, activity.getString(R.string.moment_cancel), dialog, null));
    dialog.setContentView(layout);
    dialog.getWindow().setGravity(Gravity.BOTTOM);
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    current = dialog;
    dialog.show();
  }

  /**
   * Each button dismisses the dialog before running its action; cancel passes null, so it only
   * dismisses.
   */
  private static Button button(Activity activity, String text, Dialog dialog, Runnable onClick) {
    Button button = new Button(activity);
    button.setText(text);
    button.setOnClickListener(v -> {
      dialog.dismiss();
      if (onClick != null) {
        onClick.run();
      }
    });
    return button;
  }

  public static void dismissWhenShow() {
    if (current != null && current.isShowing()) {
      current.dismiss();
    }
    // The reference is cleared even when the dialog is no longer showing, so an old sheet is not
    // kept.
    current = null;
  }
}
