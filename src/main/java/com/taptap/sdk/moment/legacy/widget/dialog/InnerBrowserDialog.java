/*
 * Opens a URL in a full-screen in-app WebView with a close button at the top end. Links the page
 * navigates to either stay in that WebView or go to the system. A link stays inside only if
 * isAllowed accepts it. Both allow lists start empty, so until they are set every navigated link
 * goes to an outside app.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.taptap.sdk.moment.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** 全屏内置浏览器：协议允许且匹配允许的 URL 才在内部打开，否则交给系统。 */
public class InnerBrowserDialog {
  private List<String> allowProtocols = new ArrayList<>();
  private List<Pattern> allowUrls = new ArrayList<>();

  public void setAllowProtocols(List<String> protocols) {
    allowProtocols = protocols;
  }

  public void setAllowUrls(List<Pattern> patterns) {
    allowUrls = patterns;
  }

  private boolean isAllowed(Uri uri) {
    // Both checks must pass. The scheme must be in the list exactly as written, and some pattern
    // must match the whole URL, because matches() anchors both ends. An empty pattern list rejects
    // everything.
    if (!allowProtocols.contains(uri.getScheme())) {
      return false;
    }
    for (Pattern pattern : allowUrls) {
      if (pattern.matcher(uri.toString()).matches()) {
        return true;
      }
    }
    return false;
  }

  @SuppressLint("SetJavaScriptEnabled")
  public void loadUrl(Activity activity, Uri uri) {
    Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    FrameLayout root = new FrameLayout(activity);
    WebView webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri target = Uri.parse(url);
        if (isAllowed(target)) {
          // Returning false lets the WebView load the link itself; returning true below means the
          // link was handed off or, if no app can take it, dropped.
          return false;
        }
        try {
          activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (ActivityNotFoundException e) {
          e.printStackTrace();
        }
        return true;
      }
    });
    root.addView(webView);
    Button close = new Button(activity);
    close.setText(R.string.moment_close);
    close.setOnClickListener(v -> dialog.dismiss());
    root.addView(close, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    dialog.setContentView(root);
    dialog.setOnDismissListener(d -> webView.destroy());
    dialog.show();
    // This first URL skips isAllowed; only navigations started from the page reach
    // shouldOverrideUrlLoading.
    webView.loadUrl(uri.toString());
  }
}
