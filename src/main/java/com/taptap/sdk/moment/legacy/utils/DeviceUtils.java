/*
 * Reads device facts: total RAM in bytes, total size of the data partition in bytes, and whether a
 * package is installed.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

public class DeviceUtils {
  public static long getDeviceTotalRam(Context context) {
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
    return info.totalMem;
  }

  /**
   * This is the partition's total capacity, not its free space.
   */
  public static long getDeviceTotalRom(Context context) {
    return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
  }

  /**
   * Looks up package info with no flags; NameNotFoundException means the package is not installed.
   */
  public static boolean isAppExist(Context context, String pkg) {
    try {
      context.getPackageManager().getPackageInfo(pkg, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
