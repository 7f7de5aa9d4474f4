/*
 * Callback types for bridge handlers; a handler may receive a null result callback.
 */
package com.taptap.sdk.achievement.web

fun interface WebViewJsbHandler {
    fun handleData(data: Any?, callback: WebViewJsbResultCallback?)
}

fun interface WebViewJsbResultCallback {
    fun onResult(data: Any?)
}
