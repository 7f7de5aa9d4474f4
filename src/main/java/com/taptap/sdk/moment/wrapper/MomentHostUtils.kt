/*
 * The base moment URL, made of the SDK web host followed by /moment.
 */
package com.taptap.sdk.moment.wrapper

import com.taptap.sdk.kit.internal.TapSDKHost

object MomentHostUtils {
    @JvmStatic
    fun getMomentUrl() = "${TapSDKHost.webHost}/moment"
}
