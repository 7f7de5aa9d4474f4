// Stand-in for the SDK's web view components: the page shares an image through the game.
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** data: `{"image": ...}`; the image goes to a cache file whose path [shareCallback] gets. */
class ShareImageHandler(
    action: String,
    context: Context,
    private val canShareCallback: () -> Boolean,
    private val shareCallback: (String) -> Unit
) : BaseJSBridgeHandler(action, context) {
    private val scope = MainScope()

    override fun handle(data: String?, reply: (String) -> Unit) {
        if (!canShareCallback()) return reply(result(false, "share unavailable"))
        scope.launch {
            runCatching {
                val bytes = readImage(data)
                withContext(Dispatchers.IO) {
                    File(context.cacheDir, "share_${System.currentTimeMillis()}.png").apply { writeBytes(bytes) }
                }
            }.onSuccess {
                shareCallback(it.absolutePath)
                reply(result(true))
            }.onFailure { reply(result(false, it.message.orEmpty())) }
        }
    }
}
