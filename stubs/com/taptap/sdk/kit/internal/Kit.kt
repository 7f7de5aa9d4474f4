// Stand-in for the SDK kit: application context, hosts and logging (to android.util.Log).
package com.taptap.sdk.kit.internal

import android.content.Context
import android.util.Log

object TapTapKit {
    lateinit var context: Context
}

object TapSDKHost {
    const val apiHost = "www.sdk-api.example"
    const val webHost = "https://www.sdk-web.example"
}

object TapLogger {
    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        Log.e(tag, message ?: "", throwable)
    }
}

fun logInfo(msg: String) {
    Log.i("TapSDK", msg)
}

fun logError(msg: String, throwable: Throwable? = null) {
    Log.e("TapSDK", msg, throwable)
}
