/*
 * Keeps the SDK options for later leaderboard use; reading sdkOptions before init throws.
 */
package com.taptap.sdk.leaderboard

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions

object LeaderboardInitializeTask {
    lateinit var sdkOptions: TapTapSdkOptions

    fun init(context: Context, sdkOptions: TapTapSdkOptions) {
        this.sdkOptions = sdkOptions
    }
}
