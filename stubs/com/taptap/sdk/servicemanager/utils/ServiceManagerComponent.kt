// Stand-in for the SDK service manager: implementations registered by interface, looked up lazily.
package com.taptap.sdk.servicemanager.utils

import java.util.concurrent.ConcurrentHashMap

object ServiceManagerComponent {
    @PublishedApi
    internal val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, impl: T) {
        services[type] = impl
    }

    inline fun <reified T : Any> inject(): Lazy<T> =
        lazy { services[T::class.java] as? T ?: error("${T::class.java.name} not registered") }

    inline fun <reified T : Any> injectOrNull(): Lazy<T?> = lazy { services[T::class.java] as? T }
}
