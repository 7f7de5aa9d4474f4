/*
 * Turns a JSON list of local video and image paths into entries for the page, then serves those
 * files back to a WebView. The constructor gives each path a sequential string id in one map
 * shared by videos and images, and builds the config that getData returns. The page then reads a
 * file in Base64 chunks through getFileData, or loads it by URL; generateWebResponse resolves that
 * URL by rebuilding each id's URL and comparing.
 */
package com.taptap.sdk.moment.legacy.widget;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.taptap.sdk.moment.wrapper.MomentHostUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 发布器数据里的文件：每个文件一个 id，页面按 id 分段取 Base64，或经 fileUrl(id) 加载。 */
public class FilePicker {
  private final Map<String, File> files = new LinkedHashMap<>();
  private final JSONObject config = new JSONObject();

  public FilePicker(String data) {
    try {
      // Malformed data throws here and leaves config empty; a failure further on keeps the keys
      // already put.
      JSONObject json = new JSONObject(data);
      config.put("content", json.optString("content"));
      config.put("videos", pick(json.optJSONArray("video_paths")));
      config.put("images", pick(json.optJSONArray("image_paths")));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private JSONArray pick(JSONArray paths) throws JSONException {
    JSONArray result = new JSONArray();
    for (int i = 0; paths != null && i < paths.length(); i++) {
      File file = new File(paths.getString(i));
      String id = String.valueOf(files.size());
      files.put(id, file);
      // Ids follow insertion order, videos first: two videos and one image get 0, 1 and 2.
      // file.length() is 0 for a path that does not exist, so such a file still gets an entry.
      result.put(new JSONObject().put("id", id).put("url", fileUrl(id)).put("size", file.length()));
    }
    return result;
  }

  private static String fileUrl(String id) {
    return MomentHostUtils.getMomentUrl() + "/local-file/" + id;
  }

  public JSONObject getData() {
    return config;
  }

  public String getFileData(String id, int offset, int limit) {
    File file = files.get(id);
    if (file == null) {
      return null;
    }
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      // The byte count is clamped. A 10-byte file read at offset 8 with limit 5 gives min(5, 2) =
      // 2 bytes. An offset past the end, or a negative limit, gives an empty string. The count
      // never exceeds limit, so it fits the int cast.
      byte[] buf = new byte[(int) Math.max(0, Math.min(limit, raf.length() - offset))];
      raf.seek(offset);
      raf.readFully(buf);
      return Base64.encodeToString(buf, Base64.NO_WRAP);
    } catch (IOException e) {
      return null;
    }
  }

  public WebResourceResponse generateWebResponse(String url) {
    for (Map.Entry<String, File> e : files.entrySet()) {
      // This is an exact string match, so a URL with a query or fragment finds no file and the
      // method returns null.
      if (fileUrl(e.getKey()).equals(url)) {
        try {
          String mime = URLConnection.guessContentTypeFromName(e.getValue().getName());
          return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, null,
              new FileInputStream(e.getValue()));
        } catch (IOException ex) {
          return null;
        }
      }
    }
    return null;
  }

  public static JSONArray getFileValidPathArray(String[] paths, Activity activity) {
    JSONArray result = new JSONArray();
    for (String path : paths) {
      File file = new File(path);
      if (file.isFile() && file.canRead()) {
        result.put(path);
      }
    }
    return result;
  }
}
