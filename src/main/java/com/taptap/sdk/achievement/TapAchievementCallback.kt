/*
 * Receives achievement results: a success with action type and optional response, or an error tied
 * to an achievement id.
 */
package com.taptap.sdk.achievement

import com.taptap.sdk.achievement.bean.AchievementResponse

interface TapAchievementCallback {
    fun onSuccess(code: Int, actionType: Int, result: AchievementResponse?)
    fun onError(achievementId: String, errorCode: Int, errorMsg: String)
}
