// Stand-in for the SDK's web view components: the base of the JS bridge handlers.
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

/** Answers the page's calls to [action]; `reply` takes a JSON string. Called on the main thread. */
abstract class BaseJSBridgeHandler(val action: String, val context: Context) {
    abstract fun handle(data: String?, reply: (String) -> Unit)
}

internal fun result(success: Boolean, msg: String = "") =
    JSONObject().put("success", success).put("msg", msg).toString()

/** The image of `{"image": "<data URL or http(s) URL>"}`. */
internal suspend fun readImage(data: String?): ByteArray = withContext(Dispatchers.IO) {
    val src = JSONObject(data ?: "{}").getString("image")
    if (src.startsWith("data:")) Base64.decode(src.substringAfter(","), Base64.DEFAULT)
    else URL(src).openStream().use { it.readBytes() }
}
