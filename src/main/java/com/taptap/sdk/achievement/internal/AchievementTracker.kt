/*
 * Reports the start, success and fail stages of an achievement action as analytics events through
 * the openlog service. Each event carries its stage and session id plus optional extras, and when
 * obtainOpenlog returns null the event is dropped.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.kit.internal.openlog.TapOpenlogService

internal object AchievementTracker {
    fun trackStart(action: String, sessionId: String, achievementId: String = "") =
        log(action, sessionId, "start", "achievement_id" to achievementId)

    fun trackSuccess(action: String, sessionId: String) = log(action, sessionId, "success")

    fun trackFail(action: String, sessionId: String, achievementId: String = "", statusCode: Int, errorMsg: String) =
        log(
            action, sessionId, "fail",
            "achievement_id" to achievementId, "status_code" to "$statusCode", "error_msg" to errorMsg
        )

    /**
     * Example: trackFail with status 404 sends status_code as the string "404".
     */
    private fun log(action: String, sessionId: String, stage: String, vararg extra: Pair<String, String>) {
        TapOpenlogService.obtainOpenlog("TapAchievement", "4.10.9")
            ?.logEvent(action, mapOf("stage" to stage, "session_id" to sessionId, *extra))
    }
}
