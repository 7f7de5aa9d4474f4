/*
 * Achievement server reply; absent JSON fields decode to an empty id, zero steps and false flags.
 */
package com.taptap.sdk.achievement.bean

import kotlinx.serialization.Serializable

@Serializable
data class AchievementResponse(
    val achievementId: String = "",
    val steps: Int = 0,
    val unlocked: Boolean = false,
    val newlyUnlocked: Boolean = false
)
