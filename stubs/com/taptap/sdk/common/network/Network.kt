// Stand-in for the SDK's network module: one Retrofit/OkHttp client that ends in the in-process server stand-in.
package com.taptap.sdk.common.network

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import com.taptap.sdk.common.network.standin.TapServerStandIn
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.time.TapWebClock
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Invocation
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

private val client: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            val service = request.tag(Invocation::class.java)?.method()?.declaringClass
            val builder = request.newBuilder()
            service?.getAnnotation(Module::class.java)?.let {
                builder.header("X-Tap-Module", "${it.name}/${it.version}")
            }
            if (service?.isAnnotationPresent(RequiresAuthorization::class.java) == true) {
                ServiceManagerComponent.injectOrNull<LoginService>().value?.currentTapAccount?.let {
                    builder.header("Authorization", "Bearer ${it.sdkToken.kid}")
                }
            }
            chain.proceed(builder.build()).also { response ->
                response.headers.getDate("Date")?.let { TapWebClock.record(it.time) }
            }
        }
        .addInterceptor(TapServerStandIn)
        .build()
}

fun provideRetrofit(baseUrl: String): Retrofit = Retrofit.Builder()
    .baseUrl(baseUrl)
    .client(client)
    .addConverterFactory(TapJson.json.asConverterFactory("application/json".toMediaType()))
    .build()
