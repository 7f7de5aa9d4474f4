/*
 * Posts a batch of scores to the leaderboard endpoint on the SDK API host and returns the outcome
 * as a Result instead of throwing.
 */
package com.taptap.sdk.leaderboard

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import com.taptap.sdk.common.network.provideRetrofit
import com.taptap.sdk.kit.internal.TapSDKHost
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import retrofit2.http.Body
import retrofit2.http.POST

internal object TapLeaderboardApi {
    @Module(name = "TapLeaderboard", version = "4.10.9")
    @RequiresAuthorization
    private interface ApiService {
        @POST("/leaderboard/v1/scores")
        suspend fun submitScores(@Body request: SubmitScoresRequest): SubmitScoresResponse
    }

    /**
     * Built lazily on the first submit, reading TapSDKHost.apiHost at that moment.
     */
    private val api: ApiService by lazy {
        provideRetrofit("https://${TapSDKHost.apiHost}").create(ApiService::class.java)
    }

    /**
     * Network, HTTP and decode errors all come back as a failed Result.
     */
    suspend fun submitScores(request: SubmitScoresRequest): Result<SubmitScoresResponse> =
        runCatching { api.submitScores(request) }
}
