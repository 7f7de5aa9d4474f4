/*
 * Opening the moment page first logs the open event, then calls Moment.openTapMoment.
 */
package com.taptap.sdk.moment

object TapTapMoment {
    /** 发布器展示类型：动态页 */
    const val SHOW_TYPE_MOMENT_PAGE = 1

    fun open() {
        MomentTracker.trackOpen(SHOW_TYPE_MOMENT_PAGE)
        Moment.openTapMoment(SHOW_TYPE_MOMENT_PAGE)
    }
}
