// Stand-in for the SDK kit's web clock: gives pages the server's time, learned from API `Date` headers.
package com.taptap.sdk.kit.internal.time

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.taptap.sdk.kit.internal.TapSDKHost
import java.io.ByteArrayInputStream
import java.io.SequenceInputStream

object TapWebClock {
    // Reserved URL on the web host that answers {"now": <server millis>}.
    const val CLOCK_URL = "${TapSDKHost.webHost}/__tap_clock"

    /** Server time minus device time, in ms. */
    @Volatile
    var offsetMillis = 0L
        private set

    // `Date` has 1 s resolution: keep the smallest offset that agrees with it.
    fun record(serverMillis: Long) {
        val device = System.currentTimeMillis()
        offsetMillis = device.coerceIn(serverMillis, serverMillis + 999) - device
    }

    fun now(): Long = System.currentTimeMillis() + offsetMillis

    private fun script() = "window.__tapClockOffset=$offsetMillis;"

    fun install(view: WebView) {
        view.evaluateJavascript(script(), null)
    }

    fun intercept(view: WebView?, url: String?): WebResourceResponse? {
        if (url?.substringBefore('?') != CLOCK_URL) return null
        return WebResourceResponse("application/json", "utf-8", ByteArrayInputStream("{\"now\":${now()}}".toByteArray()))
    }

    fun intercept(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        intercept(view, request?.url?.toString())

    fun injectIntoResponse(request: WebResourceRequest?, response: WebResourceResponse?): WebResourceResponse? {
        if (response == null) return null
        if (request?.isForMainFrame == true && response.mimeType?.startsWith("text/html") == true) {
            val head = ByteArrayInputStream("<script>${script()}</script>".toByteArray())
            response.data = response.data?.let { SequenceInputStream(head, it) } ?: head
        }
        return response
    }

    // The WebView loads the main document itself; install() runs on its page events.
    fun rewriteMainDocument(request: WebResourceRequest?): WebResourceResponse? = null

    fun load(
        view: WebView,
        url: String,
        headers: Map<String, String?>,
        loader: (String, Map<String, String?>) -> Unit
    ) = loader(url, headers)
}
