// Stand-in for the SDK kit's helper extensions.
package com.taptap.sdk.kit.internal.extensions

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.UUID

fun generateSessionId(): String = UUID.randomUUID().toString()

val tapPkgName: String
    get() = if (TapTapSdk.region == RegionType.CN) "com.taptap" else "com.taptap.global"

fun isTapInstalled(): Boolean =
    runCatching { TapTapKit.context.packageManager.getPackageInfo(tapPkgName, 0) }.isSuccess

fun showToast(message: String) {
    val show = { Toast.makeText(TapTapKit.context, message, Toast.LENGTH_SHORT).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) show() else Handler(Looper.getMainLooper()).post(show)
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.setDebounceClickListener(interval: Long = 500L, handle: (View) -> Unit) {
    var last = -interval
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - last >= interval) {
            last = now
            handle(it)
        }
    }
}
