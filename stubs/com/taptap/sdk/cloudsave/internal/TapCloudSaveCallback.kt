// Stand-in for the SDK's cloud-save module: service-level result codes (300001 = sign-in needed).
package com.taptap.sdk.cloudsave.internal

interface TapCloudSaveCallback {
    fun onResult(resultCode: Int)
}
