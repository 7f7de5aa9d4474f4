// Stand-in for the SDK's compliance (anti-addiction) module: the result callback.
package com.taptap.sdk.compliance

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}
