/*
 * Contract for a leaderboard dialog that can be shown on an activity and hidden.
 */
package com.taptap.sdk.leaderboard.ui

import android.app.Activity

interface ILeaderboardDialogFragment {
    fun show(activity: Activity)
    fun hide()
}
