/*
 * Tests the moment dialog: the page URL it opens with, the bridge handlers the page calls, a close
 * requested before the dialog shows, publish metadata filtering, and notice data read from
 * TapServerStandIn, including failure after retries. The @Before hook closes any dialog left over
 * from an earlier test. call() plays the page's part, posting to the TapMomentBridge interface and
 * reading the answer from the last script the WebView evaluated.
 */
package com.taptap.sdk.moment

import android.app.Dialog
import android.content.Intent
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.elrevel.trader.AppTestBase
import com.taptap.sdk.common.network.standin.TapServerStandIn
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager
import com.taptap.sdk.moment.legacy.utils.TapTapMomentPlatform
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView
import com.taptap.sdk.moment.legacy.widget.dialog.MomentDialog
import com.taptap.sdk.moment.model.PublishMetaData
import com.taptap.sdk.moment.wrapper.MomentHostUtils
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MomentTest : AppTestBase() {
    @Before fun noDialog() { TapTapMomentPlatform.closeMomentDialog(); settle() }

    /**
     * Gives null once no fragment is tagged "moment", which the closing checks rely on.
     */
    private fun moment() = activity.fragmentManager.findFragmentByTag("moment") as MomentDialog?
    private fun web() = moment()!!.view!!.findViewById<JavaScriptBridgeWebView>(R.id.webview)
    private fun received(action: String) = mutableListOf<Intent>().also { l ->
        SimpleLocalBroadcastManager.getInstance().registerReceiver({ l += it }, action)
    }

    // Posts a page message as the page's JS would and returns the response's data.
    private fun call(name: String, data: Any? = null): JSONObject? {
        // callbackId is set to the handler name, and only a reply whose responseId matches it
        // counts; org.json drops the data key when data is null, as for "getDeviceInfo".
        val w = web()
        (shadowOf(w).getJavascriptInterface("TapMomentBridge") as JavaScriptBridgeWebView)
            .postMessage(JSONObject().put("handlerName", name).put("data", data).put("callbackId", name).toString())
        settle()
        val js = shadowOf(w).lastEvaluatedJavascript ?: return null
        // Strips the onTapMomentMessage( prefix and the closing parenthesis; responseData goes
        // through toString() first, so both a JSON object and a string holding JSON parse.
        val msg = JSONObject(js.substringAfter("onTapMomentMessage(").dropLast(1))
        return if (msg.optString("responseId") == name) JSONObject(msg.get("responseData").toString()) else null
    }

    @Test fun openMomentShowsDialogLoadingThePage() {
        bridge.openMoment()
        settle()
        assertTrue(TapTapMomentPlatform.isShowing())
        val url = shadowOf(web()).lastLoadedUrl
        assertTrue(TapMomentInternal.getClientId().isNotEmpty())
        assertEquals(MomentHostUtils.getMomentUrl() + "/" + TapMomentInternal.getClientId() +
            "/?show_type=" + TapTapMoment.SHOW_TYPE_MOMENT_PAGE, url)
        // Guards against a null part, such as a missing client id, being formatted into the URL as
        // text.
        assertFalse(url.contains("null"))
    }

    @Test fun pageCallsAreAnswered() {
        val f = File(activity.cacheDir, "pick.png").apply { writeText("hello world") }
        Moment.openTapMoment(TapTapMoment.SHOW_TYPE_MOMENT_PAGE, JSONObject().put("image_paths", JSONArray().put(f.path)))
        settle()

        val names = call("supportHandlers")!!.getJSONArray("name").let { a -> List(a.length()) { a.getString(it) } }
        assertTrue(names.containsAll(listOf("supportHandlers", "getDeviceInfo", "getAccessToken", "closeMoment", "openUrl", "getFileData")))

        // Sends a sticky broadcast with level 5 of scale 10: the page must be pushed
        // deviceStatusDidChange, and getDeviceInfo then reports 5 * 100 / 10 = 50.
        activity.applicationContext.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 10))
        settle()
        assertTrue(shadowOf(web()).lastEvaluatedJavascript.contains("\"deviceStatusDidChange\""))
        val info = call("getDeviceInfo")!!
        assertEquals("4.10.9", info.getString("VN"))
        assertEquals("Android", info.getString("PLT"))
        assertEquals(50, info.getInt("BATTERY_LEVEL"))

        assertEquals(TapTapLogin.getCurrentTapAccount()!!.sdkToken.kid, call("getAccessToken")!!.getString("kid"))

        val id = call("getMomentConfig")!!.getJSONArray("images").getJSONObject(0).getString("id")
        // Bytes 6 to 10 of "hello world" are "world", sent base64-encoded; flag 0 is
        // Base64.DEFAULT.
        val slice = call("getFileData", JSONObject().put("id", id).put("offset", 6).put("limit", 5))!!
        assertEquals("world", String(Base64.decode(slice.getString("data"), 0)))

        call("openUrl", JSONObject().put("url", "https://in.example/a")
            .put("allowProtocols", JSONArray().put("https")).put("allowUrls", JSONArray().put("https://in\\.example/.*")))
        val root = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val inner = root.getChildAt(0) as WebView
        assertEquals("https://in.example/a", shadowOf(inner).lastLoadedUrl)
        val client = shadowOf(inner).webViewClient
        // A link matching both allow lists stays in the inner browser (false); a plain http link
        // fails allowProtocols and is handed to another activity (true).
        assertFalse(client.shouldOverrideUrlLoading(inner, "https://in.example/b"))
        assertTrue(client.shouldOverrideUrlLoading(inner, "http://in.example/b"))
        assertEquals("http://in.example/b", shadowOf(activity).nextStartedActivity.dataString)
        // Links with a scheme that no app handles, in the inner browser and in a window the page opens
        shadowOf(activity.application).checkActivities(true)
        // checkActivities(true) above makes Robolectric throw ActivityNotFoundException when no
        // activity resolves, so each call passes only if the client returns true without letting
        // that exception escape.
        assertTrue(client.shouldOverrideUrlLoading(inner, "nosuch:x"))
        (ShadowDialog.getLatestDialog() as Dialog).dismiss()
        val transport = web().WebViewTransport()
        // The chrome client must accept the new window and set the transport's WebView, whose own
        // client must handle the same unknown scheme.
        assertTrue(shadowOf(web()).webChromeClient.onCreateWindow(web(), false, true,
            Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        assertTrue(shadowOf(transport.webView).webViewClient.shouldOverrideUrlLoading(transport.webView, "nosuch:x"))

        val success = received("publish_success.moment.taptap.action")
        // state 1 must send exactly one publish_success broadcast carrying the message and remove
        // the dialog.
        call("closeMoment", JSONObject().put("state", 1).put("message", "posted"))
        assertEquals("posted", success.single().getStringExtra("message"))
        assertNull(moment())
    }

    @Test fun closeBeforeShowRunsOnShowAndMetaDataRules() {
        val gone = received("disappear.moment.taptap.action")
        // Closing with no dialog sends nothing at once; the close is held and runs when openMoment
        // shows the dialog, giving one disappear broadcast and no fragment.
        Moment.closeMomentWithConfirmDialog()
        assertTrue(gone.isEmpty())
        bridge.openMoment()
        settle()
        assertEquals(1, gone.size)
        assertNull(moment())

        assertNull(Moment.idToJSONObject(null))
        val f = File(activity.cacheDir, "v.mp4").apply { writeText("v") }
        // Only existing paths survive: /no/v.mp4 leaves no video_paths key at all, while the real
        // file stays among the images despite its .mp4 name, so existence decides, not extension.
        val meta = Moment.videoMetaDataToJSONObject(PublishMetaData(listOf("/no/v.mp4"), listOf(f.path, "/no/i.png"), "c"))
        assertFalse(meta.has("video_paths"))
        assertEquals(JSONArray().put(f.path).toString(), meta.getJSONArray("image_paths").toString())
        assertEquals("c", meta.getString("content"))
    }

    @Test fun noticeDataFromServerAndFailureAfterRetries() {
        TapServerStandIn.playerState(openId).unreadCount = 4
        val ok = runBlocking { Moment.getNoticeData() }.getOrThrow()
        assertEquals(openId, ok.openId)
        assertEquals(4, ok.unreadCount)

        TapServerStandIn.unavailable = true
        val t = System.currentTimeMillis()
        assertTrue(runBlocking { Moment.getNoticeData() }.isFailure)
        // At least 200 ms shows that delays between attempts ran before the failure was returned.
        assertTrue(System.currentTimeMillis() - t >= 200)
    }
}
