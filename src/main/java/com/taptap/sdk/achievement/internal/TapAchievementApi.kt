/*
 * Sends unlock and increment requests to the achievement endpoints on the SDK API host and reports
 * each outcome through a TapTapCallback. Both build a small JSON body and share call(), which
 * passes the decoded response to onSuccess or turns any thrown error into a network exception for
 * onFail.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import com.taptap.sdk.common.network.provideRetrofit
import com.taptap.sdk.common.network.throwable.toTapNetworkException
import com.taptap.sdk.kit.internal.TapSDKHost
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.http.Body
import retrofit2.http.POST

internal object TapAchievementApi {
    @Module(name = "TapAchievement", version = "4.10.9")
    @RequiresAuthorization
    private interface ApiService {
        @POST("/achievement/v1/unlock")
        suspend fun unlock(@Body body: JsonObject): AchievementResponse

        @POST("/achievement/v1/increment")
        suspend fun increment(@Body body: JsonObject): AchievementResponse
    }

    /**
     * Created on first use, so TapSDKHost.apiHost is read at that moment rather than when the
     * object loads.
     */
    private val api: ApiService by lazy {
        provideRetrofit("https://${TapSDKHost.apiHost}").create(ApiService::class.java)
    }

    suspend fun unlockAchievement(achievementId: String, callback: TapTapCallback<AchievementResponse>) =
        call(callback) { api.unlock(JsonObject(mapOf("achievementId" to JsonPrimitive(achievementId)))) }

    suspend fun incrementSteps(achievementId: String, steps: Int, callback: TapTapCallback<AchievementResponse>) =
        call(callback) {
            // Example body: {"achievementId":"a1","steps":3}.
            api.increment(JsonObject(mapOf("achievementId" to JsonPrimitive(achievementId), "steps" to JsonPrimitive(steps))))
        }

    private suspend fun call(callback: TapTapCallback<AchievementResponse>, block: suspend () -> AchievementResponse) {
        // Any throwable from the request, including a failed response decode, reaches onFail
        // instead of propagating to the caller.
        runCatching { block() }
            .onSuccess { callback.onSuccess(it) }
            .onFailure { callback.onFail(it.toTapNetworkException()) }
    }
}
