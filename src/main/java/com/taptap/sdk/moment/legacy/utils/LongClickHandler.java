/*
 * Saves a long-pressed page image to the device gallery. newInstance takes the url from the page's
 * JSON data. handler shows a bottom sheet, and when its action is chosen it downloads on a new
 * thread and reports success or failure on the main thread. The callback runs only after that
 * action, never when handler returns early.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.taptap.sdk.moment.R;
import com.taptap.sdk.moment.legacy.widget.dialog.BottomSheet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/** 页面长按图片（data.url）：底部菜单提供保存到相册。 */
public class LongClickHandler {
  public interface ClickEventLifecycleCallback {
    void onFinally(boolean isSuccessful);
  }

  private final String url;
  private final ClickEventLifecycleCallback callback;

  private LongClickHandler(String url, ClickEventLifecycleCallback callback) {
    this.url = url;
    this.callback = callback;
  }

  public static LongClickHandler newInstance(JSONObject data, ClickEventLifecycleCallback callback) {
    return new LongClickHandler(data.optString("url"), callback);
  }

  public void handler(final Activity activity) {
    // A missing url key gives "" from optString, so it ends here like a finishing activity,
    // without calling the callback.
    if (url.isEmpty() || !ActivityUtils.isActivityAlive(activity)) {
      return;
    }
    final ContentResolver resolver = activity.getContentResolver();
    BottomSheet.show(activity, activity.getString(R.string.moment_save_image),
        () -> new Thread(() -> {
          boolean ok = save(resolver);
          new Handler(Looper.getMainLooper()).post(() -> callback.onFinally(ok));
        }).start());
  }

  private boolean save(ContentResolver resolver) {
    Uri uri = null;
    try {
      URLConnection conn = new URL(url).openConnection();
      String mime = conn.getContentType();
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, "moment_" + System.currentTimeMillis());
      // A missing or non-image content type falls back to image/jpeg.
      values.put(MediaStore.Images.Media.MIME_TYPE, mime != null && mime.startsWith("image/") ? mime : "image/jpeg");
      uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      try (InputStream in = conn.getInputStream(); OutputStream out = resolver.openOutputStream(uri)) {
        byte[] buf = new byte[8192];
        // Copies 8 KB at a time until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
          out.write(buf, 0, n);
        }
      }
      return true;
    } catch (Exception e) {
      // On any failure after the insert, the half-written gallery entry is deleted so no broken
      // image remains.
      if (uri != null) {
        resolver.delete(uri, null, null);
      }
      return false;
    }
  }
}
