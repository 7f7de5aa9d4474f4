/*
 * A WebView that carries JSON messages both ways between the page and named native handlers. Page
 * messages arrive through postMessage on the JavaScript bridge thread and are parsed there. They
 * are then dispatched on the main thread to the handler registered under their name, and a
 * callbackId sends the handler's result back as a response. Native calls and responses both leave
 * through send, which posts a call to the page's receiver function.
 */
package com.taptap.sdk.moment.legacy.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面 → 原生：TapMomentBridge.postMessage('{"handlerName","data","callbackId"}')，
 * 回调以 {"responseId","responseData"} 回到页面；原生 → 页面：{"handlerName","data"}。
 * 页面侧以 window.onTapMomentMessage(message) 接收。
 */
public class JavaScriptBridgeWebView extends WebView {
  public interface WebViewJavascriptBridgeHandler {
    void handler(Object data, WebViewJavascriptBridgeResponseCallback callback);
  }

  public interface WebViewJavascriptBridgeResponseCallback {
    void onResult(Object data);
  }

  /**
   * Registering the same name again replaces the earlier handler.
   */
  private final Map<String, WebViewJavascriptBridgeHandler> handlers = new LinkedHashMap<>();
  private final Handler main = new Handler(Looper.getMainLooper());

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  public JavaScriptBridgeWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    getSettings().setJavaScriptEnabled(true);
    getSettings().setDomStorageEnabled(true);
    addJavascriptInterface(this, "TapMomentBridge");
  }

  public void registerHandler(String name, WebViewJavascriptBridgeHandler handler) {
    handlers.put(name, handler);
  }

  public List<String> getRegisteredHandlerNameList() {
    return new ArrayList<>(handlers.keySet());
  }

  public void callHandler(String name) {
    callHandler(name, null);
  }

  public void callHandler(String name, Object data) {
    send("handlerName", name, data);
  }

  @JavascriptInterface
  public void postMessage(String json) throws JSONException {
    JSONObject message = new JSONObject(json);
    String name = message.optString("handlerName");
    Object data = message.isNull("data") ? null : message.get("data");
    String callbackId = message.isNull("callbackId") ? null : message.getString("callbackId");
    // Lookup and the handler run on the main thread; a name with no handler is dropped, and the
    // page gets no response.
    main.post(() -> {
      WebViewJavascriptBridgeHandler handler = handlers.get(name);
      if (handler != null) {
        handler.handler(data, result -> {
          if (callbackId != null) {
            send("responseId", callbackId, result);
          }
        });
      }
    });
  }

  private void send(String key, String value, Object data) {
    try {
      // A response carries responseData, and anything else carries data; null becomes JSON null,
      // so callHandler("x") sends {"handlerName":"x","data":null}.
      String message = new JSONObject().put(key, value).put(key.equals("responseId") ? "responseData" : "data",
          data == null ? JSONObject.NULL : data).toString();
      // The && guard skips the call when the page has not yet defined its receiver, so such a
      // message is lost.
      main.post(() -> evaluateJavascript("window.onTapMomentMessage && window.onTapMomentMessage(" + message + ")", null));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
