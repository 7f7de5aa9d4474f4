/*
 * Tests the leaderboard flow under Robolectric. It covers scores sent through the bridge and
 * through TapTapLeaderboard against TapServerStandIn, the single PlatformLeaderboardDialogFragment
 * that openLeaderboard shows and the board URL it loads, and calls from the page plus the back
 * key. Each step triggers work, then calls settle() or await before it reads fragments, WebView
 * shadows or the player's scores map.
 */
package com.taptap.sdk.leaderboard

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.elrevel.trader.AppTestBase
import com.elrevel.trader.TapServices
import com.taptap.sdk.common.network.standin.TapServerStandIn
import com.taptap.sdk.components.androidx.webview.TapSDKJSBridge
import com.taptap.sdk.leaderboard.androidx.R
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.androidx.dialog.PlatformLeaderboardDialogFragment
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LeaderboardTest : AppTestBase() {
    /**
     * The tests tie bridge arguments to these ids: the three submitted scores land on asset, daily
     * and weekly in that order, and open("other") loads the asset board.
     */
    private val asset = "wnfyz7m78x0cc6j81i"
    private val daily = "0sq1ok3rp8bpxr2ljk"
    private val weekly = "feur63m49e92h10vlk"

    private fun dialogs() = activity.fragmentManager.fragments.filterIsInstance<PlatformLeaderboardDialogFragment>()

    /**
     * Searches depth-first and returns v itself if it is a WebView, else the first WebView among a
     * ViewGroup's children in index order. It gives null for null, for a plain View and for a tree
     * with no WebView.
     */
    private fun web(v: View?): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }

    private fun url(board: String) =
        "https://www.sdk-web.example/leaderboard/elrevel-trader?leaderboard_id=$board&collection=public"

    private fun open(kind: String): PlatformLeaderboardDialogFragment {
        bridge.openLeaderboard(kind)
        settle()
        return dialogs().single()
    }

    @Test fun submitScoresRecordsTruncatedScoresAndReportsFailure() {
        val scores = TapServerStandIn.playerState(openId).scores
        // 1234.9 must be stored as 1234, so the fraction is cut off, not rounded; the NaN score
        // must leave weekly with no entry at all.
        bridge.submitScores(1234.9, -5.0, Double.NaN)
        await { scores[asset] != null && scores[daily] != null }
        assertEquals(1234L, scores[asset])
        assertEquals(-5L, scores[daily])
        assertFalse(weekly in scores)

        // With this flag TapServerStandIn answers 503 before it reads the request, so the failure
        // code must be that status and no score can be stored.
        TapServerStandIn.unavailable = true
        var failure: Int? = null
        var onMain = false
        TapTapLeaderboard.submitScores(listOf(SubmitScoresRequest.ScoreItem(weekly, 9)),
            object : TapTapLeaderboardResponseCallback<SubmitScoresResponse>() {
                override fun onSuccess(data: SubmitScoresResponse) = error("succeeded at 503")
                override fun onFailure(code: Int, message: String) {
                    onMain = Looper.myLooper() == Looper.getMainLooper()
                    failure = code
                }
            })
        await { failure != null }
        assertEquals(503, failure)
        assertTrue(onMain)
        assertFalse(weekly in scores)
    }

    @Test fun openLeaderboardShowsOneDialogOnTheChosenBoard() {
        val first = open("daily")
        assertTrue(first.dialog!!.isShowing)
        assertEquals(url(daily), shadowOf(web(first.view)).lastLoadedUrl)

        // A second open while a dialog shows must keep the same fragment instance, neither adding
        // one nor replacing it.
        bridge.openLeaderboard("weekly")
        settle()
        assertEquals(first, dialogs().single())

        first.hide()
        settle()
        assertTrue(dialogs().isEmpty())
        assertEquals(url(asset), shadowOf(web(open("other").view)).lastLoadedUrl)
    }

    @Test fun pageCallsAndBackKey() {
        val dialog = open("asset")
        val view = web(dialog.view)!!
        val js = shadowOf(view).getJavascriptInterface("TapSDKJSBridge") as TapSDKJSBridge
        // Calls the JS interface as the page would, with the action name doubling as callback id,
        // and parses the reply from the last evaluated script. Example:
        // window.TapSDKJSBridge.onCallback("tapEnv", {"sharingEnabled":false}) gives
        // {"sharingEnabled":false}) after the first ", ", and dropLast(1) removes the closing
        // parenthesis.
        fun reply(action: String, data: String?): JSONObject {
            js.call(action, data, action)
            settle()
            val last = shadowOf(view).lastEvaluatedJavascript
            assertTrue(last, last.startsWith("window.TapSDKJSBridge.onCallback(\"$action\", "))
            return JSONObject(last.substringAfter(", ").dropLast(1))
        }

        val close = dialog.view!!.findViewById<View>(R.id.leaderboard_web_close)!!
        reply("showNativeClose", """{"show":false}""")
        assertEquals(View.GONE, close.visibility)
        reply("showNativeClose", """{"show":true}""")
        assertEquals(View.VISIBLE, close.visibility)

        assertFalse(reply("tapEnv", null).getBoolean("sharingEnabled"))
        // accessToken arrives as a JSON string inside the reply and is parsed a second time; its
        // fields must equal the current account's sdkToken, with fixed type "mac" and algorithm
        // "hmac-sha-1".
        val token = JSONObject(reply("getCommonParams", null).getString("accessToken"))
        val sdkToken = TapServices.currentAccount()!!.sdkToken
        assertEquals(listOf(sdkToken.kid, sdkToken.macKey, "mac", "hmac-sha-1"),
            listOf("kid", "macKey", "tokenType", "macAlgorithm").map(token::getString))

        val window = activity.window.callback
        // ACTION_DOWN alone must be consumed yet leave the dialog open; only the matching
        // ACTION_UP closes it, and the activity must not start finishing.
        assertTrue(window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        settle()
        assertNotNull(dialogs().singleOrNull())
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        settle()
        assertTrue(dialogs().isEmpty())
        assertFalse(activity.isFinishing)
    }
}
