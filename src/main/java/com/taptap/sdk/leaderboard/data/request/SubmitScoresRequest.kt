/*
 * Request body: a list of scores, each with its leaderboard id and score.
 */
package com.taptap.sdk.leaderboard.data.request

import kotlinx.serialization.Serializable

@Serializable
data class SubmitScoresRequest(val scores: List<ScoreItem>) {
    @Serializable
    data class ScoreItem(val leaderboardId: String, val score: Long)
}
