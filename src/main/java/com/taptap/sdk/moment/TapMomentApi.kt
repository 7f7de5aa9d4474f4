/*
 * Declares the authorized Retrofit service for the notice reminder endpoint and wraps calls to it.
 * The client id and X-UA value go out as query parameters. Each call is retried with a fixed
 * strategy, and any exception is captured into a Result instead of being thrown.
 */
package com.taptap.sdk.moment

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import com.taptap.sdk.common.network.provideRetrofit
import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.kit.internal.TapSDKHost
import com.taptap.sdk.moment.legacy.entity.NoticeInfo
import retrofit2.http.GET
import retrofit2.http.Query

object TapMomentApi {
    @Module(name = "TapMoment", version = "4.10.9")
    @RequiresAuthorization
    private interface ApiService {
        @GET("/feed/v1/reminder-with-user")
        suspend fun getNoticeInfo(
            @Query("client_id") clientId: String,
            @Query("X-UA") xua: String
        ): NoticeInfo
    }

    /**
     * The service is built lazily on first use, against the API host in effect at that moment.
     */
    private val api: ApiService by lazy {
        provideRetrofit("https://${TapSDKHost.apiHost}").create(ApiService::class.java)
    }

    /**
     * 获取通知信息
     * @return Result<NoticeInfo>
     */
    suspend fun getNoticeInfo(clientId: String, xua: String): Result<NoticeInfo> {
        return runCatching {
            RetryUtils.retry(RetryStrategy.Fixed(2, 100)) {
                api.getNoticeInfo(clientId, xua)
            }
        }
    }
}
