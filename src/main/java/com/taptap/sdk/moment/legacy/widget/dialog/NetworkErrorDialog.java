/*
 * A full-screen white panel with an error message, a retry button and a close button, which
 * reports the choice to a RefreshCallback.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taptap.sdk.moment.R;

/** 无网络时盖在发布器上：重试或关闭。 */
public class NetworkErrorDialog extends Dialog {
  public interface RefreshCallback {
    void onRefresh();

    void onClose();
  }

  public NetworkErrorDialog(Activity activity, boolean isNotch, RefreshCallback callback) {
    super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setBackgroundColor(Color.WHITE);
    // On notched screens the top padding is 30 dp, converted to pixels by the screen density, so
    // 90 px at density 3.
    layout.setPadding(0, isNotch ? (int) (30 * activity.getResources().getDisplayMetrics().density) : 0, 0, 0);
    TextView text = new TextView(activity);
    text.setText(R.string.moment_network_error);
    text.setTextColor(Color.DKGRAY);
    layout.addView(text);
    Button retry = new Button(activity);
    retry.setText(R.string.moment_retry);
    // Retry leaves the dialog open; closing or keeping it after onRefresh is up to the callback.
    retry.setOnClickListener(v -> callback.onRefresh());
    layout.addView(retry);
    Button close = new Button(activity);
    close.setText(R.string.moment_close);
    close.setOnClickListener(v -> {
      dismiss();
      callback.onClose();
    });
    layout.addView(close);
    setContentView(layout);
  }
}
