/*
 * Tests achievements through the page bridge and the internal API, reading results from the test
 * server's per-player state and from the local pending-upload store. Covers blank ids, storing and
 * retrying failed unlocks, which failures count as retryable, and callback notification. Also
 * covers how showAchievements opens the web page, the client app or nothing, and
 * AchievementWebView's page interface.
 */
package com.taptap.sdk.achievement

import android.content.pm.PackageInfo
import android.net.Uri
import android.webkit.WebView
import com.elrevel.trader.AppTestBase
import com.elrevel.trader.R
import com.elrevel.trader.TapServices
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.achievement.internal.AchievementDataStore
import com.taptap.sdk.achievement.internal.HAS_UPDATED
import com.taptap.sdk.achievement.internal.SUCCESS
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.internal.isRetryableAchievementUpload
import com.taptap.sdk.achievement.web.AchievementWebFragment
import com.taptap.sdk.achievement.web.AchievementWebView
import com.taptap.sdk.common.network.standin.TapServerStandIn
import com.taptap.sdk.common.network.throwable.ApiErr
import com.taptap.sdk.common.network.throwable.TapNetworkException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class AchievementTest : AppTestBase() {
    private fun id() = "a-" + UUID.randomUUID()
    /**
     * Read anew on each access for the current player; it reads openId, which needs a signed-in
     * account.
     */
    private val unlocked get() = TapServerStandIn.playerState(openId).unlocked
    private fun stored(id: String) = AchievementDataStore.getLocalUnlockData()?.toString()?.contains(id) == true

    /** Registers a callback recording "ok:<type>:<id>" / "err:<id>:<code>" for the test's duration. */
    private fun events(block: (MutableList<String>) -> Unit) {
        val seen = mutableListOf<String>()
        val cb = object : TapAchievementCallback {
            override fun onSuccess(code: Int, actionType: Int, result: AchievementResponse?) {
                seen += "ok:$actionType:${result?.achievementId}:${result?.steps}"
            }
            override fun onError(achievementId: String, errorCode: Int, errorMsg: String) {
                seen += "err:$achievementId:$errorCode"
            }
        }
        TapAchievementInternal.registerAchievementCallback(cb)
        // The callback is unregistered in finally, so a failing test leaves none behind for later
        // tests.
        try { block(seen) } finally { TapAchievementInternal.unregisterAchievementCallback(cb) }
    }

    @Test fun bridgeUnlocksAndDropsBlankIds() {
        val id = id()
        bridge.unlockAchievement(" ")
        bridge.unlockAchievement(id)
        await { id in unlocked }
        // The extra settling gives the blank call time to reach the server. The check then
        // confirms it never did, neither as given nor trimmed.
        settle()
        assertFalse(" " in unlocked || "" in unlocked)
    }

    @Test fun retryableFailureIsStoredAndUploadedLaterOthersAreNot() = events { seen ->
        val id = id()
        TapServerStandIn.unavailable = true
        // With the server down, the unlock fails in a retryable way and is kept locally.
        bridge.unlockAchievement(id)
        await { stored(id) }
        TapServerStandIn.unavailable = false
        TapAchievementInternal.tryUploadLocalData()
        // Once the server is back, the upload unlocks the achievement and clears it from the local
        // store.
        await { id in unlocked && !stored(id) }

        val other = id()
        // Taken before logout, since reading unlocked needs the current account.
        val mine = unlocked
        TapServices.logout()
        try {
            bridge.unlockAchievement(other)
            // Signed out, the unlock fails with 401, which is not retryable, so it is reported but
            // not stored.
            await { "err:$other:401" in seen }
            settle()
            assertFalse(stored(other))
            assertFalse(other in mine)
        } finally {
            TapServices.login(activity) {}
            settle()
        }
    }

    @Test fun retryRules() {
        fun retry(code: Int, err: ApiErr = ApiErr.UNKNOWN) =
            TapNetworkException(TapNetworkException.Err(code, err)).isRetryableAchievementUpload()
        // By status, 429 and 500 to 599 retry; 400, 401, 404 and 600 do not.
        assertTrue(retry(429))
        assertTrue(retry(500) && retry(503) && retry(599))
        assertFalse(retry(400) || retry(401) || retry(404) || retry(600))
        // The error kind can override the status: a server error retries even on 400, while a JSON
        // parse error retries on 200 but not on 400.
        assertTrue(retry(400, ApiErr.ERROR_SERVER_ERROR))
        assertTrue(retry(200, ApiErr.JSON_PARSE_ERROR))
        assertFalse(retry(400, ApiErr.JSON_PARSE_ERROR))
    }

    @Test fun incrementAndUnlockNotifyCallbacks() = events { seen ->
        val id = id()
        // A callback that unregisters itself while being notified.
        val once = object : TapAchievementCallback {
            // Removing itself while being notified must not disturb the other callbacks in the
            // same round.
            override fun onSuccess(code: Int, actionType: Int, result: AchievementResponse?) =
                TapAchievementInternal.unregisterAchievementCallback(this)
            override fun onError(achievementId: String, errorCode: Int, errorMsg: String) {}
        }
        TapAchievementInternal.registerAchievementCallback(once)
        TapAchievementInternal.incrementSteps(id, 3)
        await { seen.isNotEmpty() }
        assertFalse(once in TapAchievementInternal.achievementCallbacks)
        assertEquals(3, TapServerStandIn.playerState(openId).steps[id])
        assertEquals(listOf("ok:$SUCCESS:$id:3"), seen)

        bridge.unlockAchievement(id)
        await { seen.size == 2 }
        // Unlocking an achievement that already has steps reports HAS_UPDATED, with the step count
        // still 3.
        assertEquals("ok:$HAS_UPDATED:$id:3", seen[1])

        TapServerStandIn.unavailable = true
        TapAchievementInternal.incrementSteps(id, 1)
        await { seen.size == 3 }
        assertEquals("err:$id:503", seen[2])
        // A failed increment reports 503 and, unlike a failed unlock, leaves nothing stored for a
        // later retry.
        assertNull(AchievementDataStore.getLocalIncrementData())
    }

    @Test fun showAchievementsOpensTheWebPage() {
        bridge.showAchievements()
        settle()
        // The page opens as a fragment tagged achv_page whose view is the achievement WebView,
        // with the client id at the end of its URL.
        val fragment = activity.fragmentManager.findFragmentByTag("achv_page") as AchievementWebFragment
        val web = fragment.view as AchievementWebView
        assertEquals(
            "https://www.sdk-web.example/achievement/" + activity.getString(R.string.tap_client_id),
            shadowOf(web as WebView).lastLoadedUrl
        )
    }

    @Test fun showAchievementsWhenNotInitializedOrWithTheClientApp() {
        val app = shadowOf(activity.application)
        TapAchievementInternal.isInitialized = false
        try {
            bridge.showAchievements()
            settle()
        } finally {
            TapAchievementInternal.isInitialized = true
        }
        // When not initialized, the call does nothing: no fragment and no started activity.
        assertNull(activity.fragmentManager.findFragmentByTag("achv_page"))
        assertNull(app.nextStartedActivity)

        // With the client app installed, the call opens it by intent, with the client id in the
        // tapsdk URI, instead of the in-app page.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.taptap" })
        bridge.showAchievements()
        settle()
        assertNull(activity.fragmentManager.findFragmentByTag("achv_page"))
        val intent = app.nextStartedActivity
        assertEquals("com.taptap", intent.`package`)
        assertEquals(
            Uri.parse("tapsdk://achievement?client_id=" + activity.getString(R.string.tap_client_id)),
            intent.data
        )
    }

    @Test fun webViewBridgeRoutesPageMessagesToHandlers() {
        val web = AchievementWebView(activity)
        val got = mutableListOf<Any?>()
        web.registerHandler("echo") { data, cb -> got += data; cb?.onResult(data) }
        // The page interface is called by reflection through its notice(String) method, as the
        // page would call it.
        val api = shadowOf(web as WebView).getJavascriptInterface("TapSDKApi")
        val notice = { msg: String -> api.javaClass.getMethod("notice", String::class.java).invoke(api, msg) }

        notice("""{"handlerName":"echo","data":{"k":[1,"x"]},"callbackId":"c1"}""")
        settle()
        // The handler gets the data as a JSONObject, and the echoed result returns under callback
        // id c1.
        assertEquals("""{"k":[1,"x"]}""", (got.single() as JSONObject).toString())
        val reply = """window.TapSDKBridge._handleMessage({"responseId":"c1","responseData":{"k":[1,"x"]}});"""
        assertEquals(reply, shadowOf(web).lastEvaluatedJavascript)

        notice("""{"handlerName":"nope","data":1,"callbackId":"c2"}""")
        settle()
        // A message for an unregistered name reaches no handler and sends no reply, so the last
        // evaluated script is still the c1 reply.
        assertEquals(1, got.size)
        assertEquals(reply, shadowOf(web).lastEvaluatedJavascript)
    }
}
