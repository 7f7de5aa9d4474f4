/*
 * Serializable dialog arguments: the leaderboard id and the collection to show.
 */
package com.taptap.sdk.leaderboard.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardDialogArguments(val leaderboardId: String, val collection: String)
