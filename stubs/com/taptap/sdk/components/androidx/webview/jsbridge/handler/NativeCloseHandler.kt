// Stand-in for the SDK's web view components: the page shows or hides the native close control.
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context
import org.json.JSONObject

/** data: `{"show": true|false}` */
class NativeCloseHandler(
    action: String,
    context: Context,
    private val nativeCloseCallback: (Boolean) -> Unit
) : BaseJSBridgeHandler(action, context) {
    override fun handle(data: String?, reply: (String) -> Unit) {
        nativeCloseCallback(JSONObject(data ?: "{}").optBoolean("show", true))
        reply(result(true))
    }
}
