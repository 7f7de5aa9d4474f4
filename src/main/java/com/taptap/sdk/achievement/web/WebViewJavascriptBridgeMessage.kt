/*
 * Maps bridge messages to and from JSONObject. On reading, an explicit JSON null and a missing key
 * both become Kotlin null.
 */
package com.taptap.sdk.achievement.web

import org.json.JSONObject

internal data class WebViewJavascriptBridgeMessage(
    val handlerName: String? = null,
    val data: Any? = null,
    val callbackId: String? = null,
    val responseId: String? = null,
    val responseData: Any? = null
)

internal class RequestInfo(val url: String, val headers: MutableMap<String, String?>)

/**
 * opt returns JSONObject.NULL for an explicit null, and that is turned into null here.
 */
private fun JSONObject.value(name: String): Any? = opt(name).takeUnless { it == JSONObject.NULL }

/**
 * Example: {"handlerName":"close","callbackId":7} gives handlerName "close" and callbackId "7",
 * because ids and names are converted to strings.
 */
internal fun jsonToMessage(json: JSONObject) = WebViewJavascriptBridgeMessage(
    json.value("handlerName")?.toString(),
    json.value("data"),
    json.value("callbackId")?.toString(),
    json.value("responseId")?.toString(),
    json.value("responseData")
)

// null fields are left out
internal fun messageToJson(message: WebViewJavascriptBridgeMessage) = JSONObject().apply {
    putOpt("handlerName", message.handlerName)
    putOpt("data", message.data)
    putOpt("callbackId", message.callbackId)
    putOpt("responseId", message.responseId)
    putOpt("responseData", message.responseData)
}
