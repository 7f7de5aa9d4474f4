/*
 * Public entry point that forwards unlocking and showing achievements straight to
 * TapAchievementInternal.
 */
package com.taptap.sdk.achievement

import com.taptap.sdk.achievement.internal.TapAchievementInternal

object TapTapAchievement {
    fun unlock(achievementId: String) {
        TapAchievementInternal.unlockAchievement(achievementId)
    }

    fun showAchievements() = TapAchievementInternal.showAchievements()
}
