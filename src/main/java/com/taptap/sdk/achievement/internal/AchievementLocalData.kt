/*
 * One stored pending action, whose type is matched as "unlock" or "increment"; steps defaults to
 * zero.
 */
package com.taptap.sdk.achievement.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class AchievementLocalData(
    val type: String,
    val achievementId: String,
    val steps: Int = 0,
    val timestamp: Long
)
