// Stand-in for the SDK's web view components: the URL-loading interceptor chain.
package com.taptap.sdk.components.androidx.webview.inteceptor

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.taptap.sdk.kit.internal.logError

/** Returns true when the URL is handled and the web view must not load it. */
fun interface Interceptor {
    fun intercept(view: WebView, uri: Uri, chain: RealChain): Boolean
}

class RealChain(private val interceptors: List<Interceptor>, private val index: Int = 0) {
    /** Past the last interceptor nothing is handled: the web view loads the URL. */
    fun proceed(view: WebView, uri: Uri): Boolean =
        interceptors.getOrNull(index)?.intercept(view, uri, RealChain(interceptors, index + 1)) ?: false
}

/** http(s) goes on down the chain (loads in the web view); any other scheme goes to the system. */
class DefaultInterceptor : Interceptor {
    override fun intercept(view: WebView, uri: Uri, chain: RealChain): Boolean {
        if (uri.scheme == "http" || uri.scheme == "https") return chain.proceed(view, uri)
        runCatching {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { logError("no app for $uri", it) }
        return true
    }
}
