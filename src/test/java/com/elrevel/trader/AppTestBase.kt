package com.elrevel.trader

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.taptap.sdk.common.network.standin.TapServerStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher would and gives the page's side of the bridge. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val page: WebView get() = pageOf(activity)
    val bridge: TapBridge get() = shadowOf(page).getJavascriptInterface("TapBridge") as TapBridge
    val openId: String get() = TapServices.currentAccount()!!.openId

    @Before fun startApp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pageFinished(activity)
        settle()
    }

    /** The host's part: the WebView reports that the activity's page has loaded. */
    fun pageFinished(a: Activity) = pageOf(a).let { shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl) }

    @After fun serverUp() { TapServerStandIn.unavailable = false }

    /** The web view an activity shows full screen. */
    fun pageOf(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** Runs the main looper and gives background work (coroutines, OkHttp) time to finish. */
    fun settle(rounds: Int = 10) = repeat(rounds) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /** Settles until [done] holds, failing after ~5 s. */
    fun await(done: () -> Boolean) {
        repeat(250) { if (done()) return; settle(1) }
        assertTrue("condition not reached", done())
    }
}
