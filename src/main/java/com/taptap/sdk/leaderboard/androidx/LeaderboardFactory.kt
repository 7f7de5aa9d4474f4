/*
 * ViewModel factory that returns a new LeaderboardViewModel built from the given SDK options for
 * any requested class, through an unchecked cast.
 */
package com.taptap.sdk.leaderboard.androidx

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel

class LeaderboardFactory(private val sdkOptions: TapTapSdkOptions) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LeaderboardViewModel(sdkOptions) as T
}
