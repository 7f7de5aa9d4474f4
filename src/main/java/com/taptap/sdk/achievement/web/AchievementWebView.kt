/*
 * Extends WebView so that page scripts and native code exchange JSON bridge messages, and all page
 * loads and script evaluation happen on the main thread. Chrome and WebView clients set by callers
 * are stored, not installed. Inner clients are installed in their place: they call TapWebClock
 * hooks, show default JS dialogs and otherwise forward to the stored clients. A page calls
 * TapSDKApi.notice, which posts the text to ActionHandler; handleMsg parses it and routes it to a
 * handler from registerHandler, and replies go back through dispatchMessage. Both loadUrl
 * overloads also post to ActionHandler, then pass through TapWebClock.load before reaching the
 * platform loadUrl.
 */
package com.taptap.sdk.achievement.web

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.time.TapWebClock
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.json.JSONObject

/**
 * The lint suppression covers the javaScriptEnabled = true in init, which the bridge needs because
 * pages call TapSDKApi and receive replies through evaluated scripts.
 */
@SuppressLint("SetJavaScriptEnabled")
internal class AchievementWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    /**
     * Maps a responseId from an incoming message to the callback waiting for it; handleMsg removes
     * each entry on use, so a callback fires at most once per id.
     */
    private val responseCallbacks = mutableMapOf<String, WebViewJsbResultCallback?>()
    /**
     * Keyed by the handlerName carried in incoming messages; registerHandler adds entries and
     * handleMsg reads them, both on the main thread when called through ActionHandler.
     */
    private val messageHandlers =
        mutableMapOf<String, WebViewJsbHandler?>() // 映射原生方法映射name和实现的回调
    private val alertBlock = true
    private var settingChromeClient: WebChromeClient? = null
    private var settingWebViewClient: WebViewClient? = null
    private var startupMessageQueue: ArrayList<WebViewJavascriptBridgeMessage>? = null


    /**
     * Bound to the main looper, so every message it handles (scripts, loads, bridge messages) runs
     * on the UI thread whatever thread posted it; lazy, so it is created on first post.
     */
    private val mainThreadHandler: ActionHandler by lazy { ActionHandler() }


    /**
     * Stores the client instead of installing it; innerChromeClient, installed in init through
     * super, forwards to it, so the inner client cannot be replaced from outside.
     */
    override fun setWebChromeClient(client: WebChromeClient?) {
        this.settingChromeClient = client
    }

    /**
     * Same pattern as setWebChromeClient: innerWebViewClient stays installed and forwards to the
     * stored client.
     */
    override fun setWebViewClient(client: WebViewClient) {
        this.settingWebViewClient = client
    }

    /**
     * Each forwarding override uses the pattern client?.call() ?: super.call(). For Unit-returning
     * calls the safe call yields Unit, which is non-null, so super runs only when no client is
     * stored. For Boolean or object results, super also runs when the stored client returns null.
     */
    private val innerChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // TapWebClock.install runs only at some progress values: for example 10 or 20 trigger
            // it, 50 and 80 trigger it, and 60 or 100 do not. Progress events can repeat, so it
            // may run more than once per load.
            if (newProgress <= 20 || newProgress == 50 || newProgress == 80) {
                TapWebClock.install(view ?: this@AchievementWebView)
            }
            settingChromeClient?.onProgressChanged(view, newProgress)
                ?: super.onProgressChanged(view, newProgress)
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            settingChromeClient?.onReceivedTitle(view, title)
                ?: super.onReceivedTitle(view, title)
        }

        override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
            settingChromeClient?.onReceivedIcon(view, icon)
                ?: super.onReceivedIcon(view, icon)
        }

        override fun onReceivedTouchIconUrl(
            view: WebView?,
            url: String?,
            precomposed: Boolean
        ) {
            settingChromeClient?.onReceivedTouchIconUrl(view, url, precomposed)
                ?: super.onReceivedTouchIconUrl(view, url, precomposed)
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            settingChromeClient?.onShowCustomView(view, callback)
                ?: super.onShowCustomView(view, callback)
        }

        @Deprecated("Deprecated in Java")
        override fun onShowCustomView(
            view: View?,
            requestedOrientation: Int,
            callback: CustomViewCallback?
        ) {
            settingChromeClient?.onShowCustomView(view, requestedOrientation, callback)
                ?: super.onShowCustomView(view, requestedOrientation, callback)
        }

        override fun onHideCustomView() {
            settingChromeClient?.onHideCustomView()
                ?: super.onHideCustomView()
        }

        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            return settingChromeClient?.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                ?: super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

        override fun onRequestFocus(view: WebView?) {
            settingChromeClient?.onRequestFocus(view)
                ?: super.onRequestFocus(view)
        }

        override fun onCloseWindow(window: WebView?) {
            settingChromeClient?.onCloseWindow(window)
                ?: super.onCloseWindow(window)
        }

        // Returning true tells WebView the alert is handled here, and the page's script stays
        // blocked until result.confirm() is called. The stored client gets the first chance to
        // handle it. If that client returns false, the built-in dialog is shown instead.
        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String,
            result: JsResult
        ): Boolean {
            if (!alertBlock) {
                result.confirm()
            }

            settingChromeClient?.apply {
                if (onJsAlert(view, url, message, result)) {
                    return true
                }
            }

            // setCancelable(false) means the dialog can only be closed with OK, so
            // result.confirm() is always reached and the page is not left waiting.
            AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                    android.R.string.ok
                ) { di, _ ->
                    di.dismiss()
                    if (alertBlock) {
                        result.confirm()
                    }
                }.create()
                .show()
            return true
        }

        // Unlike onJsAlert, a stored client's answer is returned as is. The built-in dialog
        // appears only when no client is stored.
        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult
        ): Boolean {
            if (!alertBlock) {
                result.confirm()
            }

            settingChromeClient?.apply {
                return onJsConfirm(view, url, message, result)
            }

            // One listener serves both buttons. The positive button confirms; the negative button,
            // and any other which value, cancels the JsResult.
            val listener = DialogInterface.OnClickListener { _, which ->
                if (alertBlock) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        result.confirm()
                    } else {
                        result.cancel()
                    }
                }
            }
            AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show()

            return true
        }

        // Shows a non-cancelable dialog whose EditText holds the page's default value, and returns
        // the typed text through result.confirm on OK. As with onJsConfirm, a stored client fully
        // replaces this dialog.
        override fun onJsPrompt(
            view: WebView?,
            url: String?,
            message: String?,
            defaultValue: String?,
            result: JsPromptResult
        ): Boolean {
            if (!alertBlock) {
                result.confirm()
            }

            settingChromeClient?.apply {
                return onJsPrompt(view, url, message, defaultValue, result)
            }

            val input = EditText(context)
            input.setText(defaultValue)
            // Puts the cursor after the prefilled text; skipped when defaultValue is null, because
            // setText(null) leaves the field empty.
            defaultValue?.also { input.setSelection(defaultValue.length) }

            val density = context.resources.displayMetrics.density
            val listener = DialogInterface.OnClickListener { _, which ->
                if (alertBlock) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        result.confirm(input.text.toString())
                    } else {
                        result.cancel()
                    }
                }
            }
            AlertDialog.Builder(context)
                .setTitle(message)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show()
            // Layout parameters and padding are applied after show(), onto the EditText already
            // placed in the dialog. With density 2.0: margins are 32px on each side, padding is
            // 30px on top, right and bottom, and 30 - 10 = 20px on the left.
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins((16 * density).toInt(), 0, (16 * density).toInt(), 0)
            lp.gravity = Gravity.CENTER_HORIZONTAL
            input.layoutParams = lp
            val padding = (15 * density).toInt()
            input.setPadding(
                padding - (5 * density).toInt(),
                padding,
                padding, padding
            )

            return true
        }

        override fun onJsBeforeUnload(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult
        ): Boolean {
            return settingChromeClient?.onJsBeforeUnload(view, url, message, result)
                ?: super.onJsBeforeUnload(view, url, message, result)
        }

        @Deprecated("Deprecated in Java")
        override fun onExceededDatabaseQuota(
            url: String?,
            databaseIdentifier: String?,
            quota: Long,
            estimatedDatabaseSize: Long,
            totalQuota: Long,
            quotaUpdater: WebStorage.QuotaUpdater?
        ) {
            settingChromeClient?.onExceededDatabaseQuota(
                url,
                databaseIdentifier,
                quota,
                estimatedDatabaseSize,
                totalQuota,
                quotaUpdater
            )
                ?: super.onExceededDatabaseQuota(
                    url,
                    databaseIdentifier,
                    quota,
                    estimatedDatabaseSize,
                    totalQuota,
                    quotaUpdater
                )
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?
        ) {
            settingChromeClient?.onGeolocationPermissionsShowPrompt(origin, callback)
                ?: super.onGeolocationPermissionsShowPrompt(origin, callback)
        }

        override fun onGeolocationPermissionsHidePrompt() {
            settingChromeClient?.onGeolocationPermissionsHidePrompt()
                ?: super.onGeolocationPermissionsHidePrompt()
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            settingChromeClient?.onPermissionRequest(request)
                ?: super.onPermissionRequest(request)
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest?) {
            settingChromeClient?.onPermissionRequestCanceled(request)
                ?: super.onPermissionRequestCanceled(request)
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onJsTimeout(): Boolean {
            return settingChromeClient?.onJsTimeout()
                ?: super.onJsTimeout()
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
            settingChromeClient?.onConsoleMessage(message, lineNumber, sourceID)
                ?: super.onConsoleMessage(message, lineNumber, sourceID)
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            return settingChromeClient?.onConsoleMessage(consoleMessage)
                ?: super.onConsoleMessage(consoleMessage)
        }

        override fun getDefaultVideoPoster(): Bitmap? {
            return settingChromeClient?.defaultVideoPoster
                ?: super.getDefaultVideoPoster()
        }

        override fun getVideoLoadingProgressView(): View? {
            return settingChromeClient?.videoLoadingProgressView
                ?: super.getVideoLoadingProgressView()
        }

        override fun getVisitedHistory(callback: ValueCallback<Array<String>>?) {
            settingChromeClient?.getVisitedHistory(callback)
                ?: super.getVisitedHistory(callback)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            return settingChromeClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }


    }

    /**
     * Forwards every callback to the stored settingWebViewClient, or to the default behaviour when
     * none is set. The apply { } ?: super form calls super only when the client is null, because
     * apply returns its non-null receiver. TapWebClock hooks run before forwarding in page
     * start/finish and in request interception.
     */
    private val innerWebViewClient = object : WebViewClient() {

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // If a client is stored, its Boolean is final; otherwise the default decides.
            settingWebViewClient?.apply {
                return shouldOverrideUrlLoading(view, url)
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        // TapWebClock.install runs on the target view before the client sees the event; the view
        // parameter falls back to this instance when WebView passes null.
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            val target = view ?: this@AchievementWebView
            TapWebClock.install(target)
            settingWebViewClient?.apply {
                onPageStarted(view, url, favicon)
            } ?: super.onPageStarted(view, url, favicon)
        }

        // Installs TapWebClock again once the page is finished, then sends any queued startup
        // messages and clears the queue under a lock on this view before the client is notified.
        override fun onPageFinished(view: WebView?, url: String?) {
            val target = view ?: this@AchievementWebView
            TapWebClock.install(target)
            synchronized(this@AchievementWebView) {
                startupMessageQueue?.forEach {
                    dispatchMessage(it)
                }
                startupMessageQueue = null
            }
            settingWebViewClient?.apply {
                onPageFinished(view, url)
            } ?: super.onPageFinished(view, url)
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            settingWebViewClient?.apply {
                onLoadResource(view, url)
            } ?: super.onLoadResource(view, url)
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            settingWebViewClient?.apply {
                onPageCommitVisible(view, url)
            } ?: super.onPageCommitVisible(view, url)
        }

        @Deprecated("")
        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            // For requests whose URL contains the profile API path, cookies are flushed to
            // persistent storage before the request continues.
            if (url != null && url.contains("/api/account/v1/profile")) {
                CookieManager.getInstance().flush()
            }
            // A non-null response from TapWebClock wins and is returned before the stored client
            // is asked.
            TapWebClock.intercept(view, url)?.let { return it }
            settingWebViewClient?.apply {
                shouldInterceptRequest(
                    view,
                    url
                )?.let { return it }
            }
            return super.shouldInterceptRequest(view, url)
        }

        // Priority order: a TapWebClock.intercept response first, then whatever injectIntoResponse
        // makes of the stored client's response, then rewriteMainDocument, then the default. The
        // client's response reaches WebView only in the form injectIntoResponse returns.
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            TapWebClock.intercept(view, request)?.let { return it }
            val clientResponse = settingWebViewClient?.shouldInterceptRequest(view, request)
            TapWebClock.injectIntoResponse(request, clientResponse)?.let { return it }
            TapWebClock.rewriteMainDocument(request)?.let { return it }
            return super.shouldInterceptRequest(view, request)
        }

        @Deprecated("")
        @Suppress("DEPRECATION")
        override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
            settingWebViewClient?.apply {
                onTooManyRedirects(view, cancelMsg, continueMsg)
            } ?: super.onTooManyRedirects(view, cancelMsg, continueMsg)
        }

        @Deprecated("")
        @Suppress("DEPRECATION")
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            settingWebViewClient?.apply {
                onReceivedError(view, errorCode, description, failingUrl)
            } ?: super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            settingWebViewClient?.apply {
                onReceivedError(view, request, error)
            } ?: super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            settingWebViewClient?.apply {
                onReceivedHttpError(view, request, errorResponse)
            } ?: super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
            settingWebViewClient?.apply {
                onFormResubmission(view, dontResend, resend)
            } ?: super.onFormResubmission(view, dontResend, resend)
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            settingWebViewClient?.apply {
                doUpdateVisitedHistory(view, url, isReload)
            } ?: super.doUpdateVisitedHistory(view, url, isReload)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            settingWebViewClient?.apply {
                onReceivedSslError(view, handler, error)
            } ?: super.onReceivedSslError(view, handler, error)
        }

        override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
            settingWebViewClient?.apply {
                onReceivedClientCertRequest(view, request)
            } ?: super.onReceivedClientCertRequest(view, request)
        }

        override fun onReceivedHttpAuthRequest(
            view: WebView?,
            handler: HttpAuthHandler?,
            host: String?,
            realm: String?
        ) {
            settingWebViewClient?.apply {
                onReceivedHttpAuthRequest(view, handler, host, realm)
            } ?: super.onReceivedHttpAuthRequest(view, handler, host, realm)
        }

        // When a client is stored its answer is final, as in shouldOverrideUrlLoading.
        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
            settingWebViewClient?.apply {
                return shouldOverrideKeyEvent(view, event)
            }
            return super.shouldOverrideKeyEvent(view, event)
        }

        @Deprecated("")
        @Suppress("DEPRECATION")
        override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
            settingWebViewClient?.apply {
                onUnhandledKeyEvent(view, event)
            } ?: super.onUnhandledKeyEvent(view, event)
        }

        override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
            settingWebViewClient?.apply {
                onScaleChanged(view, oldScale, newScale)
            } ?: super.onScaleChanged(view, oldScale, newScale)
        }

        override fun onReceivedLoginRequest(
            view: WebView?,
            realm: String?,
            account: String?,
            args: String?
        ) {
            settingWebViewClient?.apply {
                onReceivedLoginRequest(view, realm, account, args)
            } ?: super.onReceivedLoginRequest(view, realm, account, args)
        }

    }

    /**
     * Runs after innerChromeClient and innerWebViewClient are initialized, because Kotlin runs
     * initializers in text order. Moving this block above those properties would pass null to
     * super.setWebChromeClient and super.setWebViewClient.
     */
    init {
        // init webview
        with(settings) {
            domStorageEnabled = true

            // 允许第三方 Cookie
            CookieManager.getInstance()
                .setAcceptThirdPartyCookies(this@AchievementWebView, true)
            //处理 https 和 http 混合问题
            // 兼容模式：仅允许来自不安全来源的被动内容（如图片），阻止脚本等主动内容
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // 禁止 file:// 跨域访问配置
            var set: Method? = null
            try {
                set = this::class.java.getMethod(
                    "setAllowUniversalAccessFromFileURLs",
                    Boolean::class.javaPrimitiveType
                )
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            }
            try {
                set?.invoke(this, true)
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
            // These assignments come after the reflective call, so the settings end with
            // universal, file-URL and plain file access turned off.
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            allowFileAccess = false

            // 使用默认缓存规则
            cacheMode = WebSettings.LOAD_DEFAULT
            // Needed by the bridge: both TapSDKApi.notice and the evaluated
            // window.TapSDKBridge._handleMessage calls depend on script execution.
            javaScriptEnabled = true
            // 适应屏幕大小
            loadWithOverviewMode = true
            // 支持 js 打开新窗口
            setSupportMultipleWindows(true)
            // 允许页面自动打开新窗口
            javaScriptCanOpenWindowsAutomatically = true
            // 设置字体大小为默认
            textZoom = 100
        }

        // Removes these interface names so they are not exposed to page scripts; TapSDKApi, added
        // below, is the only interface this class adds.
        removeJavascriptInterface("searchBoxJavaBridge_")
        removeJavascriptInterface("accessibility")
        removeJavascriptInterface("accessibilityTraversal")

        // super is used because the overridden setters only store the client; calling them would
        // leave WebView without the inner clients.
        super.setWebChromeClient(innerChromeClient)
        super.setWebViewClient(innerWebViewClient)

        // 添加和 js 交互的方法
        super.addJavascriptInterface(object {
            // WebView calls JavascriptInterface methods on a background thread, not the UI thread.
            // The text is therefore posted as what = 4, and handleMsg runs on the main thread
            // instead. Message.obtain takes a message from the shared pool instead of allocating
            // one.
            @JavascriptInterface
            fun notice(info: String) {
                val msg = Message.obtain()
                msg.what = 4
                msg.obj = info
                mainThreadHandler.sendMessage(msg)
            }
        }, "TapSDKApi")

        // Installs TapWebClock once at construction, before any page load.
        TapWebClock.install(this)
    }

    /**
     * Calls with a null or empty name, or a null handler, are ignored. Registering an existing
     * name replaces the earlier handler.
     */
    fun registerHandler(handlerName: String?, handler: WebViewJsbHandler?) {
        if (handlerName.isNullOrEmpty() || handler == null) {
            return
        }
        messageHandlers[handlerName] = handler
    }

    /**
     * Handles one JSON message from the page. A message with a responseId answers an earlier
     * native call: its callback is removed and invoked with responseData, and an unknown id does
     * nothing. Any other message is a request for the handler named by handlerName. Parse or
     * handler exceptions are printed and swallowed, so one bad message does not stop later ones.
     */
    private fun handleMsg(strMessage: String) {
        try {
            val message = jsonToMessage(JSONObject(strMessage))
            if (message.responseId != null) {
                val responseCallback = responseCallbacks.remove(message.responseId)
                responseCallback?.onResult(message.responseData)
            } else {
                var callback: WebViewJsbResultCallback? = null
                // Only requests carrying a callbackId get a reply path. Calling the callback sends
                // a message whose responseId is that callbackId, which lets the page match the
                // reply to its request. Without a callbackId the handler receives null.
                message.callbackId?.also { callbackId ->
                    // 将处理结果以 callbackId 作为 responseId 回传给 js
                    callback = object : WebViewJsbResultCallback {
                        override fun onResult(data: Any?) {
                            dispatchMessage(
                                WebViewJavascriptBridgeMessage(
                                    responseId = callbackId,
                                    responseData = data
                                )
                            )
                        }
                    }
                }
                // An unregistered handlerName drops the request silently, and no reply is sent
                // even when the page supplied a callbackId.
                val handler = messageHandlers[message.handlerName]
                handler?.handleData(
                    message.data,
                    callback
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Serializes the message into a call to window.TapSDKBridge._handleMessage. On the main thread
     * the script is evaluated at once; from any other thread it is posted as what = 1, because
     * evaluateJavascript must run on the UI thread. It can therefore be called from handler
     * callbacks on any thread.
     */
    internal fun dispatchMessage(message: WebViewJavascriptBridgeMessage) {
        val messageJson = messageToJson(message).toString()
        val script = "window.TapSDKBridge._handleMessage($messageJson);"
        logInfo("dispatchMessage: message=$script")

        if (Looper.getMainLooper() == Looper.myLooper()) {
            evaluateJavascriptInternal(script)
        } else {
            mainThreadHandler.sendMessage(Message().also {
                it.what = 1
                it.obj = script
            })
        }

    }

    /**
     * The result callback is null, so any value the script returns is discarded.
     */
    private fun evaluateJavascriptInternal(s: String?) {
        s?.also {
            evaluateJavascript(it, null)
        }
    }

    /**
     * Always posts, even on the main thread, so the load happens on a later turn of the main
     * looper, not during this call.
     */
    override fun loadUrl(url: String) {
        mainThreadHandler.sendMessage(Message().also {
            it.what = 2
            it.obj = url
        })
    }

    /**
     * Lets TapWebClock.load choose the final URL and headers. It reaches the platform through
     * super.loadUrl; calling this.loadUrl here would post the load again and repeat without end.
     * The headers are copied into a new mutable map before being passed on.
     */
    private fun loadUrlInternal(
        url: String,
        additionalHttpHeaders: MutableMap<String, String?> = mutableMapOf()
    ) {
        TapWebClock.load(this, url, additionalHttpHeaders) { target, headers ->
            super.loadUrl(target, headers.toMutableMap())
        }
    }

    /**
     * Posted as what = 3 with a RequestInfo, so the headers travel with the URL to
     * loadUrlInternal.
     */
    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String?>) {
        mainThreadHandler.sendMessage(Message().also {
            it.what = 3
            it.obj = RequestInfo(url, additionalHttpHeaders)
        })
    }

    /**
     * Drops messages still queued in mainThreadHandler, then clears loading, search, history and
     * children before super.destroy. After super.destroy the view must not be used.
     */
    override fun destroy() {
        // Removing pending messages first keeps a queued load, script or bridge message from
        // running against a WebView that super.destroy has already torn down.
        mainThreadHandler.removeCallbacksAndMessages(null)
        stopLoading()
        clearMatches()
        clearHistory()
        clearDisappearingChildren()
        clearAnimation()
        removeAllViews()
        super.destroy()
    }

    /**
     * Message codes: 1 evaluates a script from dispatchMessage, 2 loads a URL without headers, 3
     * loads a URL from a RequestInfo with headers, and 4 hands page text to handleMsg. A message
     * whose obj has the wrong type, or whose code is not listed, is ignored.
     */
    inner class ActionHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    (msg.obj as? String)?.also {
                        evaluateJavascriptInternal(it)
                    }
                }
                2 -> {
                    (msg.obj as? String)?.also {
                        loadUrlInternal(it)
                    }
                }
                3 -> {
                    (msg.obj as? RequestInfo)?.also {
                        loadUrlInternal(it.url, it.headers)
                    }
                }
                4 -> {
                    (msg.obj as? String)?.also {
                        handleMsg(it)
                    }
                }
            }
        }
    }
}
