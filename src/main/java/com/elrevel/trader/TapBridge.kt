/*
 * Gives JavaScript in a WebView access to TapTap achievements, leaderboards and moments, plus a
 * privacy page and app exit, through a bridge object holding the hosting Activity. Calls that open
 * a screen or finish the Activity are posted with runOnUiThread, because WebView runs bridge
 * methods on its own thread; unlocks and score submissions go straight to the SDK. SDK errors are
 * caught and logged under TAG rather than returned to script, and a blank leaderboard constant
 * disables that board.
 */
package com.elrevel.trader

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardResponseCallback
import com.taptap.sdk.moment.TapTapMoment

/**
 * 暴露给 WebView 的 TapTap 桥。
 */
class TapBridge(private val activity: Activity) {

    @JavascriptInterface
    fun unlockAchievement(id: String) {
        // Blank or whitespace-only ids are dropped without reaching the SDK.
        if (id.isBlank()) return
        try {
            TapTapAchievement.unlock(id)
        } catch (t: Throwable) {
            Log.e(TAG, "unlockAchievement($id) 失败", t)
        }
    }

    @JavascriptInterface
    fun showAchievements() {
        activity.runOnUiThread {
            try {
                TapTapAchievement.showAchievements()
            } catch (t: Throwable) {
                Log.e(TAG, "showAchievements 失败", t)
            }
        }
    }

    /** 一次提交三张榜的分数，未配置(空串)的榜自动跳过。 */
    @JavascriptInterface
    fun submitScores(asset: Double, daily: Double, weekly: Double) {
        val items = mutableListOf<SubmitScoresRequest.ScoreItem>()
        // NaN scores are skipped per board; toLong truncates toward zero, so 1234.9 becomes 1234,
        // and only the asset score is then clamped at zero, so -5.2 becomes -5 and then 0.
        if (LEADERBOARD_ASSET.isNotBlank() && !asset.isNaN()) {
            items += SubmitScoresRequest.ScoreItem(LEADERBOARD_ASSET, asset.toLong().coerceAtLeast(0L))
        }
        if (LEADERBOARD_DAILY.isNotBlank() && !daily.isNaN()) {
            items += SubmitScoresRequest.ScoreItem(LEADERBOARD_DAILY, daily.toLong())
        }
        if (LEADERBOARD_WEEKLY.isNotBlank() && !weekly.isNaN()) {
            items += SubmitScoresRequest.ScoreItem(LEADERBOARD_WEEKLY, weekly.toLong())
        }
        // When every board id is blank or every score is NaN, no request is sent.
        if (items.isEmpty()) return
        try {
            TapTapLeaderboard.submitScores(items, object : TapTapLeaderboardResponseCallback<SubmitScoresResponse>() {
                override fun onSuccess(data: SubmitScoresResponse) {
                    Log.d(TAG, "排行榜分数提交成功: ${items.size} 个榜")
                }

                override fun onFailure(code: Int, message: String) {
                    Log.e(TAG, "排行榜分数提交失败 $code $message")
                }
            })
        } catch (t: Throwable) {
            Log.e(TAG, "submitScores 失败", t)
        }
    }

    /** 拉起 TapTap 排行榜详情页。kind ∈ asset | daily | weekly。 */
    @JavascriptInterface
    fun openLeaderboard(kind: String) {
        // Unknown kinds map to the asset board, and daily or weekly fall back to it when their own
        // id is blank; for example, kind "monthly" opens the asset board.
        val key = when (kind) {
            "daily" -> LEADERBOARD_DAILY.ifBlank { LEADERBOARD_ASSET }
            "weekly" -> LEADERBOARD_WEEKLY.ifBlank { LEADERBOARD_ASSET }
            else -> LEADERBOARD_ASSET
        }
        // Nothing opens when the chosen id is still blank after the fallback.
        if (key.isBlank()) return
        activity.runOnUiThread {
            try {
                TapTapLeaderboard.openLeaderboard(activity, key, "public")
            } catch (t: Throwable) {
                Log.e(TAG, "openLeaderboard 失败", t)
            }
        }
    }

    /** 打开隐私政策页。 */
    @JavascriptInterface
    fun openPrivacy() {
        activity.runOnUiThread {
            activity.startActivity(Intent(activity, PrivacyPolicyActivity::class.java))
        }
    }

    /** 退出游戏。 */
    @JavascriptInterface
    fun quit() {
        // finishAffinity closes this Activity together with the activities below it in the task
        // that share its affinity.
        activity.runOnUiThread { activity.finishAffinity() }
    }

    @JavascriptInterface
    fun openMoment() {
        activity.runOnUiThread {
            try {
                TapTapMoment.open()
            } catch (t: Throwable) {
                Log.e(TAG, "openMoment 失败", t)
            }
        }
    }

    /**
     * Returns true whenever the bridge object is attached, without checking any SDK state.
     */
    @JavascriptInterface
    fun isReady(): Boolean = true

    companion object {
        private const val TAG = "TapBridge"

        // 排行榜 id，空串表示未配置
        private const val LEADERBOARD_ASSET = "wnfyz7m78x0cc6j81i"
        private const val LEADERBOARD_DAILY = "0sq1ok3rp8bpxr2ljk"
        private const val LEADERBOARD_WEEKLY = "feur63m49e92h10vlk"
    }
}
