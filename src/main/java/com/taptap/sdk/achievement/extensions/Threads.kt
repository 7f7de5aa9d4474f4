/*
 * Thread helpers for the achievement code: background work runs on one shared IO coroutine scope,
 * and results go back through the main looper.
 */
package com.taptap.sdk.achievement.extensions

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
 */
private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

internal fun runAsync(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

// Always posted, also when already on the main thread.
internal fun runOnMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
