// Stand-in for the SDK's web view components: builds a configured WebView with one JS bridge.
package com.taptap.sdk.components.androidx.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewProgress.ProgressWebViewContainer
import com.taptap.sdk.components.androidx.webview.inteceptor.RealChain
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.BaseJSBridgeHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.result
import com.taptap.sdk.kit.internal.logError
import org.json.JSONObject

object TapSDKWebViewFactory {
    fun create(context: Context) = Builder(context)

    class Builder(context: Context) {
        private val webView = WebView(context)
        private val handlers = mutableMapOf<String, BaseJSBridgeHandler>()

        @SuppressLint("SetJavaScriptEnabled")
        fun applyTapSDKBasicSettings() = apply {
            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
            }
        }

        fun withDefaultWebViewClient(chain: RealChain) = apply { webView.webViewClient = DefaultWebViewClient(chain) }

        fun withDefaultWebChromeClient() = apply {
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    (view.parent as? ProgressWebViewContainer)?.onProgress(newProgress)
                }
            }
        }

        fun withCookies(url: String, cookies: Map<String, String>) = apply {
            val manager = CookieManager.getInstance()
            manager.setAcceptCookie(true)
            cookies.forEach { (name, value) -> manager.setCookie(url, "$name=$value") }
        }

        fun withWebContentsDebuggingEnabled(enabled: Boolean) = apply { WebView.setWebContentsDebuggingEnabled(enabled) }

        /** A later handler with the same action replaces the earlier one. */
        fun registerJSBridgeHandler(handler: BaseJSBridgeHandler) = apply { handlers[handler.action] = handler }

        fun build(): WebView = webView.apply { addJavascriptInterface(TapSDKJSBridge(this, handlers), TapSDKJSBridge.NAME) }
    }

    /** URL loads go through the chain; page events go to the ProgressWebViewContainer holding the view. */
    private class DefaultWebViewClient(private val chain: RealChain) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = chain.proceed(view, request.url)

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            (view.parent as? ProgressWebViewContainer)?.onPageStarted()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) (view.parent as? ProgressWebViewContainer)?.onMainFrameError()
        }
    }
}

/**
 * The page calls `TapSDKJSBridge.call(action, jsonData, callbackId)`; the handler's JSON reply comes
 * back as `window.TapSDKJSBridge.onCallback("<callbackId>", <json>)`.
 */
class TapSDKJSBridge(private val webView: WebView, private val handlers: Map<String, BaseJSBridgeHandler>) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun call(action: String, data: String?, callbackId: String?) {
        val reply = { json: String ->
            if (callbackId != null) mainHandler.post {
                webView.evaluateJavascript("window.$NAME.onCallback(${JSONObject.quote(callbackId)}, $json)", null)
            }
        }
        mainHandler.post {
            // Bad data from the page fails the call, not the app.
            runCatching { handlers[action]?.handle(data, reply) }
                .onFailure { logError("JS bridge $action failed", it); reply(result(false, it.message.orEmpty())) }
        }
    }

    companion object {
        const val NAME = "TapSDKJSBridge"
    }
}
