/*
 * Hosts a full-screen dialog whose WebView loads a page built from a base URL, the client id and
 * an extra path, and talks to that page through named JavaScript bridge handlers. onCreateView
 * reads the arguments and registers a network receiver. onViewCreated binds the views, registers
 * every bridge handler in initWebView, registers a battery receiver, then posts the page load
 * until the window exists so the notch check can run first. Handlers that change views hand their
 * work to ForumHandler, which holds the dialog weakly, and file-chooser callbacks wait in fields
 * until onActivityResult delivers a result. onDestroyView and onDestroy unregister receivers, drop
 * the back callback, clear pending messages and destroy the WebView.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.taptap.sdk.initializer.api.model.RegionType;
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil;
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil;
import com.taptap.sdk.moment.R;
import com.taptap.sdk.moment.TapMomentInternal;
import com.taptap.sdk.moment.legacy.utils.ActivityUtils;
import com.taptap.sdk.moment.legacy.utils.DeviceUtils;
import com.taptap.sdk.moment.legacy.utils.LongClickHandler;
import com.taptap.sdk.moment.legacy.utils.ScreenHelper;
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager;
import com.taptap.sdk.moment.legacy.utils.Utils;
import com.taptap.sdk.moment.legacy.utils.notch.NotchTools;
import com.taptap.sdk.moment.legacy.widget.AndroidBug5497Workaround;
import com.taptap.sdk.moment.legacy.widget.FilePicker;
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView;
import com.taptap.sdk.moment.legacy.widget.TTMGifView;
import com.taptap.sdk.moment.wrapper.AccessTokenUtils;
import com.taptap.sdk.moment.wrapper.MomentHostUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle callbacks, bridge handlers and the two receivers all share the view fields below, so
 * each one checks for null where it may run after teardown.
 */
public class MomentDialog extends DialogFragment {
  /**
   * Request code passed to startActivityForResult by sendChooseFileIntent; onActivityResult uses
   * it to route the picked file back to whichever upload callback is waiting.
   */
  public static final int FILE_CHOOSER_RESULT_CODE = 10000;

  private NetworkReceiver networkReceiver;
  private DeviceInfoReceiver deviceInfoReceiver;
  /**
   * Pending single-file callback from the legacy openFileChooser hooks; it is set before the
   * chooser opens and cleared once a value is delivered.
   */
  ValueCallback<Uri> uploadMessage;
  /**
   * Pending multi-file callback from onShowFileChooser; onActivityResult prefers it over
   * uploadMessage whenever both are set.
   */
  ValueCallback<Uri[]> uploadMessageAboveL;

  private static final int ON_LONG_CLICK_SAVE_IMAGE = 1;

  /**
   * Results with this code are passed to the bridge callback field as the "content" extra, or as
   * an empty string if reading the extra throws.
   */
  private static final int OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE = 10001;

  // 隐藏关闭按钮
  private static final int HIDE_CLOSE = 0x000010;
  // 展示关闭按钮
  private static final int SHOW_CLOSE = 0x000011;

  // 清除缓存
  private static final int CLEAR_CACHE = 32;

  // 取消loading
  private static final int HIDE_LOADING = 0x000014;
  // 显示loading
  private static final int SHOW_LOADING = 0x000015;

  /**
   * Runs view changes requested by bridge handlers on the handler's looper, holding the dialog
   * only weakly so queued or delayed messages do not keep a closed dialog alive.
   */
  private static class ForumHandler extends Handler {
    private final WeakReference<MomentDialog> mFragmentWeRef;

    ForumHandler(MomentDialog fragment) {
      mFragmentWeRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      // Null once the dialog has been collected, in which case every case below does nothing.
      MomentDialog fragment = mFragmentWeRef.get();
      switch (msg.what) {
        case HIDE_CLOSE:
          if (fragment != null) {
            fragment.close.setVisibility(View.INVISIBLE);
          }
          break;
        case HIDE_LOADING:
          if (fragment != null) {
            fragment.loading.setVisibility(View.INVISIBLE);
          }
          break;
        case SHOW_LOADING:
          if (fragment != null) {
            fragment.loading.setVisibility(View.VISIBLE);
          }
          break;
        case SHOW_CLOSE:
          if (fragment != null) {
            fragment.close.setVisibility(View.VISIBLE);
          }
          break;
        // Empties the WebView cache including disk files and removes all cookies; the empty
        // callback only satisfies the asynchronous removeAllCookies signature.
        case CLEAR_CACHE:
          if (fragment != null) {
            fragment.mWebView.clearCache(true);
            CookieManager.getInstance()
                .removeAllCookies(
                    new ValueCallback<Boolean>() {
                      @Override
                      public void onReceiveValue(Boolean value) {}
                    });
          }
          break;
      }
    }
  }

  private ImageButton close;
  private TTMGifView loading;
  private JavaScriptBridgeWebView mWebView;
  private ForumHandler handler;
  private FrameLayout root;
  /**
   * Stays empty when no arguments are given, which still yields a URL with an empty id segment.
   */
  private String clientId = "";
  private String baseUrl;
  String urlExtra;
  /**
   * Set in the deferred layout step and read by handleLayout, the network error dialog and the
   * device info JSON.
   */
  private boolean isNotch = false;
  /**
   * True while the file chooser activity is open, so isShowing reports false during that time.
   */
  private boolean isRequestFile = false;
  private OnBackInvokedCallback onBackInvokedCallback;
  private JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback;

  private NetworkErrorDialog networkErrorDialog;
  private FilePicker filePicker;
  /**
   * One-shot task posted to the WebView after the next activity result, then cleared.
   */
  private Runnable afterResultRunnable;
  private Locale locale;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Arguments are optional; without them clientId, locale, urlExtra and filePicker keep their
    // defaults.
    Bundle bundle = getArguments();
    if (bundle != null) {
      clientId = bundle.getString("client_id");
      if (bundle.getSerializable("locale") != null) {
        locale = (Locale) bundle.getSerializable("locale");
      }
      // The base URL comes from MomentHostUtils, not from the arguments.
      baseUrl = MomentHostUtils.getMomentUrl();
      urlExtra = bundle.getString("url_extra");
      String data = bundle.getString("data");
      if (data != null) {
        // A FilePicker exists only when "data" was supplied; the getMomentConfig, getFileData and
        // request interception paths all depend on it.
        filePicker = new FilePicker(data);
      }
    }
    final Activity activity = getActivity();
    // Without an activity no receivers are registered and no view is inflated, so onViewCreated
    // never runs.
    if (activity == null) {
      return null;
    }
    // Reuses the existing receiver if the view is recreated, so onDestroyView always unregisters
    // the same instance that was registered.
    NetworkReceiver receiver = networkReceiver == null ? networkReceiver = new NetworkReceiver() : networkReceiver;
    activity.registerReceiver(
        receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    // The layout is looked up by resource name at run time rather than through a generated
    // constant.
    return inflater.inflate(Utils.getLayoutId(getActivity(), "ttos_moment_fragment_moment"), container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final Activity activity = getActivity();
    if (activity == null) {
      return;
    }

    // Created before initWebView because several bridge handlers check handler for null and reply
    // differently when it is missing.
    handler = new ForumHandler(this);

    // Views are also looked up by name; close, loading, mWebView and root are used by the handlers
    // and layout code without further null checks.
    mWebView = view.findViewById(Utils.getViewId(getActivity(), "webview"));
    root = view.findViewById(Utils.getViewId(getActivity(), "root"));
    close = view.findViewById(Utils.getViewId(getActivity(), "close"));
    loading = view.findViewById(Utils.getViewId(getActivity(), "loading"));
    close.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismiss();
          }
        });
    // TODO: 键盘
    AndroidBug5497Workaround.assistActivity(root);

    initWebView();
    // Each battery change broadcast makes the receiver push fresh device info to the page through
    // onDeviceInfoDidChange.
    activity.registerReceiver(deviceInfoReceiver = new DeviceInfoReceiver(this), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    // The new prefix is joined to the default user agent with no separator between them.
    mWebView
        .getSettings()
        .setUserAgentString(
            "TapMomentAndroid/4.10.9" + mWebView.getSettings().getUserAgentString());
    View decorView = activity.getWindow().getDecorView();
    // Resize mode lets the window shrink when the soft keyboard opens so page inputs stay visible.
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // 兼容刘海屏
    decorView.post(
        new Runnable() {
          @Override
          public void run() {
            // Skips the whole step if the dialog was removed before the post ran.
            if (isAdded()) {
              // Defaults to true, so without a dialog window the layout assumes a notch and leaves
              // room for it.
              isNotch = true;
              if (getDialog() != null && getDialog().getWindow() != null) {
                isNotch = NotchTools.getFullScreenTools().isNotchScreen(getDialog().getWindow());
              }
              handleLayout(getOrientation());

              // The base URL is concatenated with "/id/" and then urlExtra, for example base B, id
              // abc and extra x give B/abc/x.
              mWebView.loadUrl(String.format(baseUrl + "/%s/", clientId) + urlExtra);

              Activity activity = getActivity();
              int state = Utils.getNetworkState(activity);
              // A state of zero or below is treated as offline; the error dialog can reload the
              // page or close this dialog.
              if (state <= 0) {
                networkErrorDialog =
                    new NetworkErrorDialog(
                        activity,
                        isNotch,
                        new NetworkErrorDialog.RefreshCallback() {
                          @Override
                          public void onRefresh() {
                            if (mWebView != null) {
                              mWebView.reload();
                            }
                          }

                          @Override
                          public void onClose() {
                            dismiss();
                          }
                        });
                networkErrorDialog.show();
              }
            }
          }
        });

    // The loading animation stays visible until the page calls loadComplete.
    loading.setMovieResource(Utils.getDrawable(activity, "ttos_moment_loading"));
  }

  @Override
  public void onStart() {
    // Called before super.onStart, which shows the dialog, so the window already has full-screen
    // flags when it first appears.
    setFullScreen();
    super.onStart();
    if (getDialog() != null) {
      // On API 33 and above both the back callback and the key listener are installed; on older
      // versions only the key listener.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        this.setupOnBackInvokedCallback();
      }
      this.setupLegacyBackHandler();
    }
    if (mWebView != null) {
      // Tells the page it returned to the foreground; onStop sends the matching background event.
      mWebView.callHandler("enterForeground");
    }
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    Log.d("moment", "onViewStateRestored data=" + savedInstanceState);

    // A non-null state means the dialog was recreated by the system, and it closes itself instead
    // of restoring the page.
    if (savedInstanceState != null) {
      dismiss();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mWebView != null) {
      mWebView.callHandler("enterBackground");
    }
  }

  /**
   * Returns true only when the WebView had history to go back through, so callers close the dialog
   * only when nothing was consumed.
   */
  public boolean back() {
    if (mWebView != null && mWebView.canGoBack()) {
      mWebView.goBack();
      return true;
    }
    return false;
  }

  private void setupOnBackInvokedCallback() {
    if (getDialog() != null && getDialog().getWindow() != null) {
      getDialog().getWindow().getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback = () -> {
            if (!this.back()) {
              dismiss();
            }
          });
    }
  }

  private void setupLegacyBackHandler() {
    getDialog()
        .setOnKeyListener(
            (dialog, keyCode, event) -> {
              // Consumes only the key-up of Back when the WebView went back; in any other case the
              // dialog's own back handling runs, which can close it.
              return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && back();
            });
  }

  // 注册mWebView的相关通知
  private void initWebView() {
    // Lets page media start without a tap.
    mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    // 注册 查询已注册的handler
    mWebView.registerHandler(
        "supportHandlers",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            JSONObject result = new JSONObject();
            try {
              JSONArray name = new JSONArray();
              // Replies with {"name": [...]} listing every handler registered on the WebView, so
              // the page can find out which calls exist before making them.
              for (String n : mWebView.getRegisteredHandlerNameList()) {
                name.put(n);
              }
              result.put("name", name);
            } catch (Exception e) {
              e.printStackTrace();
            }
            callback.onResult(result);
          }
        });
    // 注册 loadCompleted
    mWebView.registerHandler(
        "loadComplete",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            if (handler != null) {
              // The page signals it finished loading, and the spinner is hidden through the
              // handler.
              handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
            }
          }
        });
    // 注册 展示关闭按钮
    mWebView.registerHandler(
        "showCloseButton",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            if (handler != null) {
              handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
            }
          }
        });
    // 注册 隐藏关闭按钮
    mWebView.registerHandler(
        "hideCloseButton",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            // Needs a JSON object with an int "duration" in milliseconds; a missing field throws
            // and the call is ignored.
            if (data instanceof JSONObject && handler != null) {
              JSONObject jsonObject = (JSONObject) data;
              try {
                final int duration = jsonObject.getInt("duration");
                handler.postDelayed(
                    new Runnable() {
                      @Override
                      public void run() {
                        // Dropping a pending show first means a newer request restarts the timer,
                        // for example a 3000 ms hide repeated after 1000 ms keeps the button
                        // hidden until 3000 ms after the second call.
                        handler.removeMessages(SHOW_CLOSE);
                        handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
                        handler.sendMessageDelayed(handler.obtainMessage(SHOW_CLOSE), duration);
                      }
                    },
                    0);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }
        });
    // 注册 openBrowser
    mWebView.registerHandler(
        "openBrowser",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            try {
              String url = (String) data;
              // Only URLs containing the external-browser marker are handled; the "to" value is
              // Base64-decoded and opened with ACTION_VIEW.
              if (url.length() > 0 && url.contains("tapitk://browser/external")) {
                url = url.replace("tapitk://browser/external?to=", "");
                url = Utils.decodeFromBase64(url);
                if (url.length() > 0) {
                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                  startActivity(intent);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
    // 注册 openUrl
    mWebView.registerHandler(
        "openUrl",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            try {
              // Needs a JSON object with "url"; "allowProtocols" and "allowUrls" are optional
              // lists passed to InnerBrowserDialog as its allow rules.
              JSONObject jsonObject = (JSONObject) data;
              Uri uri = Uri.parse(jsonObject.getString("url"));
              List<String> protocols = new LinkedList<>();
              JSONArray protocolsArray = jsonObject.optJSONArray("allowProtocols");
              if (protocolsArray != null) {
                for (int i = 0; i < protocolsArray.length(); i++) {
                  protocols.add(protocolsArray.optString(i));
                }
              }
              List<Pattern> patterns = new LinkedList<>();
              JSONArray jsonUrls = jsonObject.optJSONArray("allowUrls");
              if (jsonUrls != null) {
                for (int i = 0; i < jsonUrls.length(); i++) {
                  try {
                    // Each allowUrls entry is compiled as a regular expression; an entry that
                    // fails to compile is left out and the others are kept.
                    Pattern pattern = Pattern.compile(jsonUrls.optString(i));
                    patterns.add(pattern);
                  } catch (Throwable throwable) {
                    throwable.printStackTrace();
                  }
                }
              }
              InnerBrowserDialog dialog = new InnerBrowserDialog();
              dialog.setAllowProtocols(protocols);
              dialog.setAllowUrls(patterns);
              dialog.loadUrl(getActivity(), uri);
            } catch (Throwable throwable) {
              throwable.printStackTrace();
            }
          }
        });
    // 注册 getDeviceInfo
    mWebView.registerHandler(
        "getDeviceInfo",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            // The reply is the JSON text from deviceInfo2Json, or "{}" if building it failed.
            callback.onResult(deviceInfo2Json());
          }
        });
    // 注册 清除缓存
    mWebView.registerHandler(
        "clearCache",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            if (handler != null) {
              // Sent through the handler so the cache and cookie clearing runs on the handler's
              // looper.
              handler.sendMessage(handler.obtainMessage(CLEAR_CACHE));
            }
          }
        });

    // getAccessToken
    mWebView.registerHandler("getAccessToken", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        AccessTokenUtils.getAccessToken(callback);
      }
    });

    // bindTapAccount
    mWebView.registerHandler("bindTapAccount", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // Replies with a fixed error object when the handler exists; without a handler no reply is
        // sent.
        if (handler != null) {
          callback.onResult(errResponse2Json("no xdsdk"));
        }
      }
    });

    // getPrivateUserInfo
    mWebView.registerHandler("getPrivateUserInfo", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (handler != null) {
          callback.onResult(errResponse2Json("no xdsdk"));
        }
      }
    });
    // getMomentConfig
    mWebView.registerHandler("getMomentConfig", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // No reply is sent when no FilePicker was created from the arguments.
        if (filePicker != null) {
          callback.onResult(filePicker.getData());
        }
      }
    });

    // getFileData
    mWebView.registerHandler("getFileData", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // Without a FilePicker the call is dropped and the page gets no reply.
        if (filePicker == null) {
          return;
        }
        try {
          JSONObject jsonObject = (JSONObject) data;
          String id = jsonObject.getString("id");
          // Reads a chunk of the file with the given id; offset defaults to 0 and limit to 10000,
          // and a null result is returned as an empty "data" string.
          int offset = jsonObject.optInt("offset", 0);
          int limit = jsonObject.optInt("limit", 10000);
          String resultStr = filePicker.getFileData(id, offset, limit);
          if (resultStr == null) {
            resultStr = "";
          }
          JSONObject result = new JSONObject();
          result.put("data", resultStr);
          callback.onResult(result);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

    // closeMoment
    mWebView.registerHandler("closeMoment", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        JSONObject object = (JSONObject) data;
        // State 0 maps to cancel, 2 to fail, and any other value, including 1, to success.
        int state = object.optInt("state", 0);
        String message = object.optString("message", "");

        String action;
        if (state == 0) {
          action = "publish_cancel.moment.taptap.action";
        } else if (state == 2) {
          action = "publish_fail.moment.taptap.action";
        } else {
          action = "publish_success.moment.taptap.action";
        }

        // The broadcast is sent only while attached to an activity, but the dialog is dismissed in
        // either case.
        if (getActivity() != null) {
          Intent intent = new Intent(action);
          intent.putExtra("message", message);
          SimpleLocalBroadcastManager.getInstance().sendBroadcast(intent);
        }
        dismiss();
      }
    });

    // sendCertification
    mWebView.registerHandler("sendCertification", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      // Registered with an empty body, so the name still appears in supportHandlers but the page
      // gets no reply.
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
      }
    });

    mWebView.registerHandler("longClick", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (data instanceof JSONObject) {
          // LongClickHandler acts on the JSON payload; when it finishes, the page is asked to show
          // a two-second success or failure toast through its own "toast" handler.
          LongClickHandler.newInstance((JSONObject) data, new LongClickHandler.ClickEventLifecycleCallback() {
            @Override
            public void onFinally(boolean isSuccessful) {
              JSONObject response = new JSONObject();
              try {
                response.put("message", isSuccessful ? TapLocalizeUtil.getLocalizedString(R.string.moment_save_success) :
                    TapLocalizeUtil.getLocalizedString(R.string.moment_save_fail));
                response.put("duration", 2000);
                response.put("type", isSuccessful ? "success" : "fail");
              } catch (JSONException e) {
                e.printStackTrace();
              }
              if (mWebView != null) {
                mWebView.callHandler("toast", response);
              }
            }
          }).handler(getActivity());
        }
      }
    });

    mWebView.registerHandler("alert", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (data instanceof JSONObject) {
          JSONObject jsonObject = (JSONObject) data;
          // Missing fields become empty strings and cancelable becomes false through the opt
          // getters; the page gets a reply only when the user taps a positive or negative button.
          Alert.newInstance(jsonObject.optString("title"), jsonObject.optString("content"),
              jsonObject.optString("positive"), jsonObject.optString("negative"), jsonObject.optBoolean("cancelable"),
              new Alert.ClickStub() {
                @Override
                public void onNegative() {
                  super.onNegative();
                  try {
                    callback.onResult(new JSONObject().put("negative", "onNegative"));
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }

                @Override
                public void onPositive() {
                  super.onPositive();
                  try {
                    callback.onResult(new JSONObject().put("positive", "onPositive"));
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
              }).show(getActivity().getFragmentManager(), Alert.TAG);
        }
      }
    });


    mWebView.registerHandler("loginByTap", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      // Time of the previous call, updated even when a call is dropped, so a steady stream of
      // calls under 500 ms apart keeps being dropped.
      private long lastClickTime;
      private final long DELAY_TIME = 500;

      private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        lastClickTime = time;
        // Calls 300 ms apart give timeD 300, which counts as a double click; the first call sees
        // lastClickTime 0 and is allowed.
        return 0 < timeD && timeD < DELAY_TIME;
      }

      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (isFastDoubleClick()) {
          return;
        }
        // Starts the login flow with the page's callback, which receives the outcome.
        AccessTokenUtils.loginByTap(getActivity(), callback);
      }
    });

    // getTapToken
    mWebView.registerHandler(
        "getTapToken",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            // Always replies with an error object, using error and error_description keys; only
            // the message differs with the handler's presence.
            if (handler != null) {
              callback.onResult(customErrResponse("no xdsdk", "no xdsdk"));
            } else {
              callback.onResult(customErrResponse("failed", "handler empty"));
            }
          }
        });
    // checkBindTap
    mWebView.registerHandler(
        "checkBindTap",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            // Replies with the "no handler" error if the handler is missing, otherwise with the
            // fixed format error.
            if (checkHandlerNotNull(callback)) {
              callback.onResult(customErrResponse("failed", "accessToken format error"));
            }
          }
        });
    // bindTapTap
    mWebView.registerHandler(
        "bindTapTap",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            if (checkHandlerNotNull(callback)) {
              callback.onResult(customErrResponse("failed", "accessToken format error"));
            }
          }
        });
    // reportError
    mWebView.registerHandler(
        "reportError",
        new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
          @Override
          public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
            // Passes the payload's string form to AccessTokenUtils with an access_denied code; no
            // reply is sent.
            AccessTokenUtils.authDenied(data.toString(), "access_denied");
          }
        });

    mWebView.registerHandler("sendSceneEventCallback", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // Wraps the payload's string form under "event" and sends it as a local broadcast.
        Map<String, String> info = new HashMap<>();
        info.put("event", data.toString());
        SimpleLocalBroadcastManager.getInstance()
            .sendBroadcast("scene_event.moment.taptap.action", info);
      }
    });

    mWebView.setWebViewClient(
        new WebViewClient() {
          @Override
          public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
          }

          @Override
          public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The base implementation forwards to the string-URL overload below, so both request
            // paths reach the FilePicker.
            return super.shouldInterceptRequest(view, request);
          }

          @Override
          public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The FilePicker can answer a request with its own response; a null response lets the
            // WebView load the URL normally.
            if (filePicker != null) {
              WebResourceResponse response = filePicker.generateWebResponse(url);
              if (response != null) {
                return response;
              }
            }
            return super.shouldInterceptRequest(view, url);
          }
        });

    // 处理 Web 默认事件
    mWebView.setWebChromeClient(
        new WebChromeClient() {

          private CustomViewCallback mCustomViewCallback;
          private View mCustomView;

          @Override
          public boolean onCreateWindow(
              WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // 新窗口的链接交给外部浏览器打开
            WebView newWebView = new WebView(view.getContext());
            newWebView.setWebViewClient(
                new WebViewClient() {
                  @Override
                  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                      startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                      e.printStackTrace();
                    }
                    return true;
                  }
                });
            // Handing the new WebView back through the message's transport and sending the message
            // completes the popup request.
            WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
            webViewTransport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
          }

          // Not an override: these openFileChooser overloads match the legacy WebView file chooser
          // hooks and are found by signature, so their parameter lists must stay as they are.
          @SuppressWarnings("unused")
          public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            uploadMessage = uploadMsg;
            openImageChooserActivity(null);
          }

          @Override
          public boolean onShowFileChooser(
              WebView webView,
              ValueCallback<Uri[]> filePathCallback,
              FileChooserParams fileChooserParams) {
            // Returning true obliges this code to call the callback exactly once, which
            // onActivityResultAboveL does, even with null on cancel.
            uploadMessageAboveL = filePathCallback;
            openImageChooserActivity(fileChooserParams.getAcceptTypes());
            return true;
          }

          @SuppressWarnings({"unused", "unchecked"})
          public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            uploadMessage = uploadMsg;
            // The single accept type is wrapped in an array so all chooser entry points share
            // sendChooseFileIntent.
            openImageChooserActivity(new String[] {acceptType});
          }

          @SuppressWarnings("unused")
          public void openFileChooser(
              ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadMessage = uploadMsg;
            openImageChooserActivity(new String[] {acceptType});
          }

          @Override
          public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Only one custom view can be shown; a second request is answered at once as hidden.
            if (mCustomView != null) {
              callback.onCustomViewHidden();
              return;
            }
            mCustomView = view;
            // The full-screen view is added over the page, which is hidden until onHideCustomView
            // restores it.
            root.addView(mCustomView);
            mWebView.setVisibility(View.GONE);
            mCustomView.setVisibility(View.VISIBLE);
            mCustomView.bringToFront();
            mCustomViewCallback = callback;
          }

          @Override
          public void onHideCustomView() {
            // Ignores a hide when no custom view is showing, so the callback is never called
            // twice.
            if (mCustomView == null) {
              return;
            }
            root.removeView(mCustomView);
            mWebView.setVisibility(View.VISIBLE);
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
            super.onHideCustomView();
          }
        });

    mWebView.setOnKeyListener(
        new View.OnKeyListener() {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returning false leaves every key event to the default handling.
            return false;
          }
        });
  }

  /**
   * Returns true when the handler exists; otherwise it has already replied to the page with the
   * "no handler" error, so callers must not reply again.
   */
  private boolean checkHandlerNotNull(JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
    if (handler != null) {
      return true;
    }
    callback.onResult(errResponse2Json("no handler"));
    return false;
  }

  private void openImageChooserActivity(String[] acceptTypes) {
    sendChooseFileIntent(acceptTypes);
  }

  // for onActivityResult
  final void sendChooseFileIntent(String[] acceptTypes) {
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    if (acceptTypes != null && acceptTypes.length > 0) {
      i.setType(acceptTypes[0]);
    } else {
      i.setType("image/*");
    }
    startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    // Set after starting the chooser and cleared at the top of onActivityResult.
    isRequestFile = true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    isRequestFile = false;
    if (afterResultRunnable != null) {
      // The result task is posted to the WebView and cleared, so it runs once per result.
      mWebView.post(afterResultRunnable);
      afterResultRunnable = null;
    }
    if (requestCode == FILE_CHOOSER_RESULT_CODE) {
      // A result with no waiting callback is dropped.
      if (null == uploadMessage && null == uploadMessageAboveL) {
        return;
      }
      // Null when the chooser was cancelled or returned no intent, and that null is still
      // delivered so the page stops waiting.
      Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
      if (uploadMessageAboveL != null) {
        // The multi-file path builds its own result array from the intent.
        onActivityResultAboveL(requestCode, resultCode, data);
        return;
      } else if (uploadMessage != null) {
        uploadMessage.onReceiveValue(result);
        uploadMessage = null;
      }
    } else if (requestCode == OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE) {
      if (this.callback != null) {
        try {
          // A missing extras bundle throws and is answered with an empty string instead.
          String result = data.getExtras().getString("content");
          this.callback.onResult(result);
        } catch (Exception e) {
          this.callback.onResult("");
        }
      }
    }
  }

  private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
    if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
      return;
    }
    // Stays null on cancel or missing data, which tells the page nothing was chosen.
    Uri[] results = null;
    if (resultCode == Activity.RESULT_OK) {
      if (data != null) {
        String dataString = data.getDataString();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
          // Collects one URI per clip item for multi-selection.
          results = new Uri[clipData.getItemCount()];
          for (int i = 0; i < clipData.getItemCount(); i++) {
            ClipData.Item item = clipData.getItemAt(i);
            results[i] = item.getUri();
          }
        }
        // When the intent also has a data string, a single-element array for that string replaces
        // the clip items.
        if (dataString != null) {
          results = new Uri[] {Uri.parse(dataString)};
        }
      }
    }

    uploadMessageAboveL.onReceiveValue(results);
    // Cleared after delivery so a later chooser can register a new callback.
    uploadMessageAboveL = null;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Re-positions the close button for the new orientation and pushes updated device info,
    // including ORIENTATION, to the page.
    handleLayout(newConfig.orientation);
    onDeviceInfoDidChange();
  }

  private void setFullScreen() {
    if (getDialog() != null) {
      Window window = getDialog().getWindow();
      if (window != null) {
        // Makes the dialog window cover the whole screen with no padding or background so only the
        // page is seen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          WindowManager.LayoutParams params = window.getAttributes();
          // From API 28 the content is also drawn into the display cutout on short edges.
          params.layoutInDisplayCutoutMode =
              WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
          window.setAttributes(params);
          window
              .getDecorView()
              .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.setAttributes(lp);
        // The final immersive step is delegated to ScreenHelper.
        ScreenHelper.fullScreenImmersive(window);
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Pairs with the registrations in onCreateView and onViewCreated, which only happened when an
    // activity was present.
    if (getActivity() != null && networkReceiver != null) {
      getActivity().unregisterReceiver(networkReceiver);
    }
    if (getActivity() != null && deviceInfoReceiver != null) {
      getActivity().unregisterReceiver(deviceInfoReceiver);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Only API 33 and above registered the callback, so only they unregister it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.onBackInvokedCallback != null
        && getDialog() != null && getDialog().getWindow() != null) {
      getDialog().getWindow().getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackInvokedCallback);
      onBackInvokedCallback = null;
    }

    callback = null;

    // Clears delayed SHOW_CLOSE messages and posted runnables so none reaches views after the
    // WebView is destroyed.
    handler.removeCallbacksAndMessages(null);
    if (mWebView != null) {
      // The WebView is detached from its parent before destroy so it no longer sits in the view
      // tree.
      mWebView.removeAllViews();
      ((ViewGroup) mWebView.getParent()).removeView(mWebView);
      mWebView.setTag(null);
      mWebView.clearHistory();
      mWebView.destroy();
      mWebView = null;
    }
    // Tells listeners that the dialog has gone away.
    SimpleLocalBroadcastManager.getInstance()
        .sendBroadcast("disappear.moment.taptap.action");
  }

  /**
   * Sets the close button's margins in pixels from dp; in portrait with a notch the top margin is
   * 30 dp, for example 90 px at density 3.
   */
  private void handleLayout(int orientation) {
    try {
      float density = getActivity().getResources().getDisplayMetrics().density;
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        ViewGroup.MarginLayoutParams layoutParams =
            (ViewGroup.MarginLayoutParams) close.getLayoutParams();
        if (isNotch) {
          layoutParams.setMargins(0, (int) (30 * density), (int) (0 * density), 0);
        } else {
          layoutParams.setMargins(0, (int) (0 * density), (int) (0 * density), 0);
        }
        layoutParams.setMarginEnd((int) (0 * density));
        close.setLayoutParams(layoutParams);

        ViewGroup.MarginLayoutParams webViewLP =
            (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
        webViewLP.topMargin = 0;
        mWebView.setLayoutParams(webViewLP);
      } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        ViewGroup.MarginLayoutParams layoutParams =
            (ViewGroup.MarginLayoutParams) close.getLayoutParams();
        // In landscape the button gets a 29 dp end margin, for example 87 px at density 3, and no
        // top margin.
        layoutParams.setMargins(0, (int) (0 * density), (int) (29 * density), 0);
        layoutParams.setMarginEnd((int) (29 * density));
        close.setLayoutParams(layoutParams);

        ViewGroup.MarginLayoutParams webViewLP =
            (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
        webViewLP.topMargin = 0;
        mWebView.setLayoutParams(webViewLP);
      }
      Log.d("moment", "config changed");

      // Full screen is applied again a second later, after the layout change has settled.
      mWebView.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              setFullScreen();
            }
          },
          1000);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Pushes the current device info to the page's deviceStatusDidChange handler; the JSON is built
   * twice, once for the log and once to send.
   */
  private void onDeviceInfoDidChange() {
    Log.d("Moment", "deviceStatusDidChange = " + deviceInfo2Json());

    mWebView.callHandler("deviceStatusDidChange", deviceInfo2Json());
  }

  /**
   * Collects device, app, locale, orientation, battery and network fields into one JSON string;
   * any exception makes it return "{}".
   */
  private String deviceInfo2Json() {
    try {
      JSONObject result = new JSONObject();
      result.put("SV", Build.VERSION.RELEASE);
      result.put("ANDROID_ID", TapIdentifierUtil.getAndroidID(getActivity()));
      result.put("UUID", TapIdentifierUtil.INSTANCE.getInstallUUID());
      result.put("MOBILE_TYPE", Utils.getNetworkStateString(getActivity()));
      result.put("HARDWARE", Utils.getHardware());
      result.put("RAM", DeviceUtils.getDeviceTotalRam(getActivity()));
      result.put("ROM", DeviceUtils.getDeviceTotalRom(getActivity()));
      result.put("SR", Utils.getScreenResolution(getActivity()));
      result.put("PN", "TapTap");
      result.put("VN", "4.10.9");
      // LANG uses the locale from the arguments when one was given, while LOC always uses the
      // default locale's country.
      Locale locale = this.locale;
      if (locale == null) {
        locale = Locale.getDefault();
      }
      result.put("LANG", locale.toString());
      result.put("LOC", Locale.getDefault().getCountry());
      result.put("PLT", "Android");

      result.put("MANUFACTURER", Build.MANUFACTURER);
      result.put("MODEL", Build.MODEL);
      // Holds the API level as text, for example "33", not the release name.
      result.put(
          "VERSION_RELEASE",
          String.format(
              Locale.getDefault(), "%d", Build.VERSION.SDK_INT));

      result.put("CPU_ARCHITECTURE", getCpuArchitecture());
      result.put("ORIENTATION", getOrientation());
      result.put("NOTCH", this.isNotch);
      result.put("VERSION_CODE", 410090000);
      result.put("TAPDB_DEVICE_ID", TapIdentifierUtil.INSTANCE.getDeviceId(getActivity()));

      // Included only while the activity is alive; the package checked depends on whether the
      // region type is CN.
      if (ActivityUtils.isActivityAlive(getActivity())) {
        result.put("HAS_TAPTAP_CLIENT",
            DeviceUtils.isAppExist(
                getActivity(),
                TapMomentInternal.INSTANCE.getRegionType() == RegionType.CN ? "com.taptap" : "com.taptap.global"));
      }

      // Registering a null receiver for the sticky battery action only returns the last battery
      // intent, without keeping any registration.
      Intent batteryStatus =
          getActivity()
              .getApplicationContext()
              .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // Percentage from level and scale, for example level 45 of scale 100 gives 45, and level 1
      // of scale 2 gives 50.
      int batteryPct = (int) ((level / (float) scale) * 100);

      int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      // Discharging maps to 0, charging to 1 and full to 2; any other status also stays 0.
      int batteryStatusInfo = 0;
      if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
        batteryStatusInfo = 0;
      } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
        batteryStatusInfo = 1;
      } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
        batteryStatusInfo = 2;
      }
      result.put("BATTERY_STATUS", batteryStatusInfo);
      result.put("BATTERY_LEVEL", batteryPct);
      result.put("NETWORK_TYPE", Utils.getNetworkState(getActivity()));
      result.put("SDK_LANG", TapLocalizeUtil.getPreferredLanguage().getLanguage());

      return result.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "{}";
  }

  private int getOrientation() {
    return getResources().getConfiguration().orientation;
  }

  /**
   * Only the first non-null ABI decides the answer: arm64-v8a gives "arm", x86_64 gives "x86", any
   * other name is returned as is, and an empty list gives "unKnow".
   */
  public static String getCpuArchitecture() {
    for (String abi : Build.SUPPORTED_ABIS) {
      if (abi == null) {
        continue;
      }
      if (abi.contains("arm")) {
        return "arm";
      } else if (abi.contains("x86")) {
        return "x86";
      } else {
        return abi;
      }
    }
    return "unKnow";
  }

  /**
   * Builds an error object with "error" and "error_description" keys, a different shape from
   * errResponse2Json's "err" and "msg".
   */
  private String customErrResponse(String error, String msg) {
    try {
      JSONObject result = new JSONObject();
      result.put("error", error);
      result.put("error_description", msg);
      return result.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "{}";
  }

  /**
   * Builds an error object with "err" and "msg" keys, returning "{}" if building it throws.
   */
  private String errResponse2Json(String err, String msg) {
    try {
      JSONObject result = new JSONObject();
      result.put("err", err);
      result.put("msg", msg);
      return result.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "{}";
  }

  /**
   * Single-field form with only "err", used by the replies that report a missing handler or a
   * fixed error.
   */
  private String errResponse2Json(String err) {
    try {
      JSONObject result = new JSONObject();
      result.put("err", err);
      return result.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "{}";
  }

  /**
   * An inner class so it can reach the WebView and the error dialog; each connectivity change
   * pushes the new state to the page.
   */
  class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      int state = Utils.getNetworkState(context);
      // Once the network is back while the error dialog is showing, the page is reloaded and the
      // error dialog is closed.
      if (state > 0 && networkErrorDialog != null && networkErrorDialog.isShowing()) {
        if (mWebView != null) {
          mWebView.reload();
        }
        networkErrorDialog.dismiss();
      }
      if (mWebView != null) {
        JSONObject req = new JSONObject();
        try {
          req.put("state", state);
          Log.d("Moment", " networkStateChanged =" + req);
          mWebView.callHandler("networkStateChanged", req);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Sets the task that onActivityResult posts once after the next result arrives.
   */
  public void setResultCallback(Runnable runnable) {
    this.afterResultRunnable = runnable;
  }

  /**
   * True only when the dialog is showing, no file chooser is open and the WebView is visible, so
   * it is false while a full-screen custom view hides the WebView.
   */
  public boolean isShowing() {
    return getDialog() != null && getDialog().isShowing() && !isRequestFile
        && mWebView != null && mWebView.getVisibility() == View.VISIBLE;
  }

  /**
   * Holds the dialog weakly so a late battery broadcast after the dialog is gone does nothing.
   */
  private static class DeviceInfoReceiver extends BroadcastReceiver {

    private final WeakReference<MomentDialog> mFragmentWeRef;

    public DeviceInfoReceiver(MomentDialog fragment) {
      this.mFragmentWeRef = new WeakReference<>(fragment);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      MomentDialog fragment = mFragmentWeRef.get();
      if (fragment == null) {
        return;
      }
      fragment.onDeviceInfoDidChange();
    }
  }
}
