package com.elrevel.trader

import android.app.Activity
import android.app.DialogFragment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * The start command: runs the app under Robolectric and plays the page's bridge calls given as
 * -Dplay='unlockAchievement("first_trade"); submitScores(1234.9, -5, NaN); openLeaderboard("daily")'.
 */
@RunWith(RobolectricTestRunner::class)
class Play {
    @Test fun play() {
        ShadowLog.stream = System.out
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = webViews(main.window.decorView).first()
        // The host's part: the WebView reports the game page loaded.
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        settle()
        val bridge = shadowOf(page).getJavascriptInterface("TapBridge") as TapBridge
        show("start")
        System.getProperty("play").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { call ->
            val name = call.substringBefore('(').trim()
            val args = call.substringAfter('(', "").substringBeforeLast(')').split(',').map { it.trim() }.filter { it.isNotEmpty() }
            val method = TapBridge::class.java.methods.first { it.name == name && it.parameterCount == args.size }
            val values = method.parameterTypes.zip(args).map { (type, a) -> if (type == String::class.java) a.trim('"') else a.toDouble() }
            // The page calls the bridge on WebView's own background thread.
            Thread { println("> $call = ${method.invoke(bridge, *values.toTypedArray())}") }.apply { start(); join() }
            settle()
            show(call)
        }
    }

    private fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /** Prints the screen: the resumed activity, shown dialogs and the URL each web view loaded. */
    private fun show(after: String) {
        // The host's part: starts the app's own activities that were asked for; others go to the system.
        val app = RuntimeEnvironment.getApplication()
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            if (it.component?.packageName == app.packageName) Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup()
            else println("  intent to the system: $it")
        }
        settle()
        val top = TapActivityLifecycleTracker.getTopActivity()
        println("== after $after: activity ${top?.javaClass?.simpleName}${if (top?.isFinishing == true) " (finishing)" else ""}")
        top?.let { webViews(it.window.decorView).forEach { w -> println("  web view: ${shadowOf(w).lastLoadedUrl}") } }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d ->
            val owner = d.ownerActivity?.fragmentManager?.fragments?.firstOrNull { (it as? DialogFragment)?.dialog === d }
            println("  dialog: ${(owner ?: d).javaClass.simpleName}")
            d.window?.decorView?.let { v -> webViews(v).forEach { w -> println("    web view: ${shadowOf(w).lastLoadedUrl}") } }
        }
    }

    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }
}
