/*
 * Static helpers that look up resource ids by name, describe the network, hardware and screen, and
 * decode Base64 text as UTF-8.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;

public class Utils {
  /**
   * getIdentifier returns 0 when no resource of that name and type exists.
   */
  public static int getLayoutId(Context context, String name) {
    return context.getResources().getIdentifier(name, "layout", context.getPackageName());
  }

  public static int getViewId(Context context, String name) {
    return context.getResources().getIdentifier(name, "id", context.getPackageName());
  }

  public static int getDrawable(Context context, String name) {
    return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
  }

  /** 0 无网络，1 Wi-Fi，2 其他网络。 */
  public static int getNetworkState(Context context) {
    NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
        .getActiveNetworkInfo();
    if (info == null || !info.isConnected()) {
      return 0;
    }
    // Any connected type other than Wi-Fi, including Ethernet, counts as 2.
    return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
  }

  public static String getNetworkStateString(Context context) {
    // Every non-Wi-Fi connection is labelled "mobile" through index 2.
    return new String[] {"none", "wifi", "mobile"}[getNetworkState(context)];
  }

  public static String getHardware() {
    return Build.HARDWARE;
  }

  public static String getScreenResolution(Context context) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    // Example: a 1080 by 2340 pixel display gives "1080x2340".
    return dm.widthPixels + "x" + dm.heightPixels;
  }

  public static String decodeFromBase64(String s) {
    // Base64.decode throws IllegalArgumentException on malformed input; the decoded bytes are read
    // as UTF-8.
    return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
  }
}
