package com.taptap.sdk.leaderboard.callback

/** Called on the main thread. */
abstract class TapTapLeaderboardResponseCallback<T> {
    abstract fun onSuccess(data: T)
    abstract fun onFailure(code: Int, message: String)
}
