// Stand-in for the SDK's compliance (anti-addiction) module: every player may play (500).
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.Handler
import android.os.Looper

object TapTapCompliance {
    private const val CODE_OK = 500
    @Volatile private var callback: TapTapComplianceCallback? = null
    @Volatile private var session: String? = null

    fun registerComplianceCallback(callback: TapTapComplianceCallback) { this.callback = callback }

    /**
     * Ignores activity, on which the TapTap SDK shows its anti-addiction screens.
     */
    fun startup(activity: Activity, openId: String) {
        session = openId
        // exit() 之后不再下发本次结果
        Handler(Looper.getMainLooper()).post {
            if (session == openId) callback?.onComplianceResult(CODE_OK, null)
        }
    }

    fun exit() { session = null }
}
