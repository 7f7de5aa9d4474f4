// Stand-in for the SDK's web view components: the page saves an image to the pictures collection.
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** data: `{"image": ...}`. Below API 29 WRITE_EXTERNAL_STORAGE is asked through the requester. */
class SaveImageHandler(action: String, context: Context) : BaseJSBridgeHandler(action, context) {
    private val scope = MainScope()
    private var permissionRequester: (suspend (String) -> Boolean)? = null

    fun setPermissionRequester(requester: suspend (String) -> Boolean) {
        permissionRequester = requester
    }

    override fun handle(data: String?, reply: (String) -> Unit) {
        scope.launch {
            val saved = runCatching {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    permissionRequester?.invoke(Manifest.permission.WRITE_EXTERNAL_STORAGE) != true
                ) error("permission denied")
                save(readImage(data))
            }
            if (isActive) reply(result(saved.isSuccess, saved.exceptionOrNull()?.message.orEmpty()))
        }
    }

    private suspend fun save(bytes: ByteArray) = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("insert failed")
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
    }

    /** Cancels pending saves; their replies are dropped. */
    fun cleanup() = scope.cancel()
}
