/*
 * Public leaderboard entry point. submitScores runs the request on an IO coroutine and posts
 * either the result or the error code and message to the main thread. openLeaderboard shows the
 * platform dialog with the board id and collection, and openTapProfileDialog opens a player's
 * profile link.
 */
package com.taptap.sdk.leaderboard.androidx

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.common.network.throwable.toTapNetworkException
import com.taptap.sdk.kit.internal.TapSDKHost
import com.taptap.sdk.kit.internal.extensions.isTapInstalled
import com.taptap.sdk.kit.internal.extensions.tapPkgName
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.leaderboard.TapLeaderboardApi
import com.taptap.sdk.leaderboard.androidx.dialog.PlatformLeaderboardDialogFragment
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object TapTapLeaderboard {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed submit from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 游戏注册的分享回调(收到分享图片的文件路径); 本游戏未注册, 页面据此关闭分享。 */
    private val shareCallback: ((String) -> Unit)? = null

    fun submitScores(
        scores: List<SubmitScoresRequest.ScoreItem>,
        callback: TapTapLeaderboardResponseCallback<SubmitScoresResponse>
    ) {
        scope.launch {
            TapLeaderboardApi.submitScores(SubmitScoresRequest(scores))
                .onSuccess { mainHandler.post { callback.onSuccess(it) } }
                .onFailure {
                    // The failure is mapped to the SDK network exception so the callback receives
                    // a numeric code and a message.
                    val err = it.toTapNetworkException().err
                    mainHandler.post { callback.onFailure(err.code, err.msg) }
                }
        }
    }

    fun openLeaderboard(activity: Activity, leaderboardId: String, collection: String) {
        PlatformLeaderboardDialogFragment.show(activity, LeaderboardDialogArguments(leaderboardId, collection))
    }

    fun getShareCallback(): ((String) -> Unit)? = shareCallback

    fun handleShareImage(path: String) {
        shareCallback?.invoke(path)
    }

    /** 已安装客户端时由客户端打开玩家主页, 否则用浏览器打开网页版。 */
    fun openTapProfileDialog(activity: Activity, userId: String) {
        // Example: userId "a b" becomes /user/a%20b under webHost.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${TapSDKHost.webHost}/user/${Uri.encode(userId)}"))
        // Pinning the package sends the link to the installed client; without it the system
        // chooses a browser or another handler.
        if (isTapInstalled()) intent.setPackage(tapPkgName)
        // startActivity throws when no app handles the intent, and that failure is logged rather
        // than crashing.
        runCatching { activity.startActivity(intent) }.onFailure { logError("openTapProfileDialog failed", it) }
    }
}
