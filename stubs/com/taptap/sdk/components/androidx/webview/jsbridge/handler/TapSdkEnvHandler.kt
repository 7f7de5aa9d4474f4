// Stand-in for the SDK's web view components: tells the page the SDK environment.
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import org.json.JSONObject

class TapSdkEnvHandler(
    action: String,
    context: Context,
    private val sdkOptions: TapTapSdkOptions,
    private val sharingEnabled: Boolean
) : BaseJSBridgeHandler(action, context) {
    override fun handle(data: String?, reply: (String) -> Unit) {
        reply(
            JSONObject()
                .put("sdkVersion", "4.10.9")
                .put("clientId", sdkOptions.clientId)
                .put("region", sdkOptions.region.name)
                .put("lang", TapLocalizeUtil.getPreferredLanguage().toLanguageTag())
                .put("sharingEnabled", sharingEnabled)
                .toString()
        )
    }
}
