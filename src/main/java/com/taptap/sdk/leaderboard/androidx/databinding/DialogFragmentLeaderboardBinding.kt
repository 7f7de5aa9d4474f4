/*
 * Inflates the leaderboard dialog layout and holds its root, web view container and close view.
 */
package com.taptap.sdk.leaderboard.androidx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.taptap.sdk.leaderboard.androidx.R

/** Hand-written view binding for R.layout.dialog_fragment_leaderboard. */
class DialogFragmentLeaderboardBinding private constructor(
    val root: View,
    val webViewContainer: FrameLayout,
    val leaderboardWebClose: View
) {
    companion object {
        /**
         * The layout is always inflated unattached; when attachToParent is true it is then added
         * with addView, and a null parent skips that step.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogFragmentLeaderboardBinding {
            val root = inflater.inflate(R.layout.dialog_fragment_leaderboard, parent, false)
            if (attachToParent) parent?.addView(root)
            return DialogFragmentLeaderboardBinding(
                root,
                root.findViewById(R.id.web_view_container),
                root.findViewById(R.id.leaderboard_web_close)
            )
        }
    }
}
