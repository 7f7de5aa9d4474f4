/*
 * When invoked, asks the tracker's open-log service for a log instance tagged with this module's
 * name and version.
 */
package com.taptap.sdk.moment

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

internal object LoggerHelperInitializer : Function0<ITapOpenlog?> {
    override operator fun invoke(): ITapOpenlog? {
        return MomentTracker.getOpenLogService()
            .obtainOpenlog("TapMoment", "4.10.9")
    }
}
