/*
 * Sends a moment "open" event, with its show type as a string, through a lazily created logger.
 */
package com.taptap.sdk.moment

import com.taptap.sdk.kit.internal.openlog.TapOpenlogService

internal object MomentTracker {
    private val logger by lazy { LoggerHelperInitializer() }

    fun getOpenLogService() = TapOpenlogService

    fun trackOpen(showType: Int) {
        logger?.logEvent("open", mapOf("show_type" to showType.toString()))
    }
}
