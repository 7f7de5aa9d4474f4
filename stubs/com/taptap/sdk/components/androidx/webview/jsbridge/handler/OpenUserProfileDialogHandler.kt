// Stand-in for the SDK's web view components: the page opens a player's profile.
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context
import org.json.JSONObject

/** data: `{"userId": "..."}` */
class OpenUserProfileDialogHandler(
    action: String,
    context: Context,
    private val userProfileCallback: (String) -> Unit
) : BaseJSBridgeHandler(action, context) {
    override fun handle(data: String?, reply: (String) -> Unit) {
        val userId = JSONObject(data ?: "{}").optString("userId")
        if (userId.isNotEmpty()) userProfileCallback(userId)
        reply(result(userId.isNotEmpty()))
    }
}
