// Stand-in for the SDK base module's API annotations, read by provideRetrofit's client.
package com.taptap.sdk.base.network.annotation

/** Sent as the X-Tap-Module header. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Module(val name: String, val version: String)

/** Calls get `Authorization: Bearer <kid>` of the signed-in account. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequiresAuthorization
