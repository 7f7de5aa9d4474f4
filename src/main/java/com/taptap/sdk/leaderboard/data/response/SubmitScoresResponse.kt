package com.taptap.sdk.leaderboard.data.response

import kotlinx.serialization.Serializable

@Serializable
data class SubmitScoresResponse(val scores: List<ScoreResult> = emptyList()) {
    /** bestScore: the best score the server keeps for the board. */
    @Serializable
    data class ScoreResult(val leaderboardId: String, val score: Long, val bestScore: Long)
}
