// Stand-in for the SDK initializer's service: achievement page links for the client id given to TapTapSdk.init.
package com.taptap.sdk.initializer.api.service

import com.taptap.sdk.kit.internal.TapSDKHost

interface InitializerService {
    fun getAchievementUrl(type: String): String
}

/** "uri": a link into the client app; anything else ("web"): the page on the web host. */
internal class InitializerServiceImpl(private val clientId: String) : InitializerService {
    override fun getAchievementUrl(type: String): String =
        if (type == "uri") "tapsdk://achievement?client_id=$clientId"
        else "${TapSDKHost.webHost}/achievement/$clientId"
}
