/*
 * Holds the leaderboard page URL as UI state. It starts as Loading and becomes Success with the
 * URL once getLeaderboardUrl runs.
 */
package com.taptap.sdk.leaderboard.androidx.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapSDKHost
import com.taptap.sdk.leaderboard.ui.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LeaderboardViewModel(private val sdkOptions: TapTapSdkOptions) : ViewModel() {
    /**
     * Exposed read-only through webViewState.
     */
    private val _webViewState = MutableStateFlow<UiState<String>>(UiState.Loading)
    val webViewState: StateFlow<UiState<String>> = _webViewState

    /** 排行榜页面: <webHost>/leaderboard/<clientId>?leaderboard_id=..&collection=.. */
    fun getLeaderboardUrl(leaderboardId: String, collection: String) {
        // Each part is URL-encoded. Example: id "board 1" and collection "public" give
        // ?leaderboard_id=board%201&collection=public.
        _webViewState.value = UiState.Success(
            "${TapSDKHost.webHost}/leaderboard/${Uri.encode(sdkOptions.clientId)}" +
                "?leaderboard_id=${Uri.encode(leaderboardId)}&collection=${Uri.encode(collection)}"
        )
    }
}
