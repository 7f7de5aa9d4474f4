// Stand-in for the SDK's web view components: gives the page the common request parameters.
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import org.json.JSONObject

/** accessToken: the signed-in player's token as a JSON string, null when nobody is signed in. */
class TapSdkCommonParamsHandler(
    action: String,
    context: Context,
    private val sdkOptions: TapTapSdkOptions,
    private val accessToken: String?
) : BaseJSBridgeHandler(action, context) {
    override fun handle(data: String?, reply: (String) -> Unit) {
        val params = JSONObject()
            .put("clientId", sdkOptions.clientId)
            .put("deviceId", TapIdentifierUtil.getDeviceId(context))
            .put("lang", TapLocalizeUtil.getPreferredLanguage().toLanguageTag())
            .put("platform", "android")
        if (accessToken != null) params.put("accessToken", accessToken)
        reply(params.toString())
    }
}
