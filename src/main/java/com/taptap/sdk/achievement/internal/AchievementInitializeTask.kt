/*
 * Copies client id, token and region from the SDK options into TapAchievementInternal and marks it
 * initialized, and only after that tries to upload stored local data.
 */
package com.taptap.sdk.achievement.internal

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions

object AchievementInitializeTask {
    fun init(context: Context, sdkOptions: TapTapSdkOptions) {
        with(TapAchievementInternal) {
            isInitialized = true
            clientId = sdkOptions.clientId
            clientToken = sdkOptions.clientToken
            regionType = sdkOptions.region
            // Sends what earlier retryable failures stored.
            tryUploadLocalData()
        }
    }
}
