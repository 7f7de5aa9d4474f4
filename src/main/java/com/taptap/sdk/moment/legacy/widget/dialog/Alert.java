/*
 * Shows a titled two-button alert as a DialogFragment, with its texts, cancelability and click
 * handling all set through newInstance.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class Alert extends DialogFragment {
  public static final String TAG = "moment_alert";

  /**
   * Both callbacks do nothing by default, so a caller overrides only the button it needs.
   */
  public static class ClickStub {
    public void onPositive() {}

    public void onNegative() {}
  }

  private String title;
  private String content;
  private String positive;
  private String negative;
  private ClickStub clickStub;

  public static Alert newInstance(String title, String content, String positive, String negative,
      boolean cancelable, ClickStub clickStub) {
    Alert alert = new Alert();
    alert.title = title;
    alert.content = content;
    alert.positive = positive;
    alert.negative = negative;
    alert.clickStub = clickStub;
    // This decides whether back or an outside tap may close the dialog; either way, neither
    // callback runs.
    alert.setCancelable(cancelable);
    return alert;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setMessage(content)
        .setPositiveButton(positive, (d, w) -> clickStub.onPositive())
        .setNegativeButton(negative, (d, w) -> clickStub.onNegative())
        .create();
  }
}
