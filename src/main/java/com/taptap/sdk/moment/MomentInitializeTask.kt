/*
 * Passes the client id and region from the SDK options to TapMomentInternal at startup.
 */
package com.taptap.sdk.moment

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions

object MomentInitializeTask {
    fun init(context: Context, sdkOptions: TapTapSdkOptions) {
        TapMomentInternal.init(sdkOptions.clientId, sdkOptions.region)
    }
}
