/*
 * Result constants and the guard that runs before an achievement action.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

// actionType of TapAchievementCallback.onSuccess: increment / unlock
const val SUCCESS = 1
const val HAS_UPDATED = 2

/**
 * Returns true only when initialized and an account is signed in; otherwise it logs the first
 * failing reason and returns false.
 */
internal fun checkActionValid(): Boolean {
    val reason = when {
        !TapAchievementInternal.isInitialized -> "TapAchievement is not initialized"
        ServiceManagerComponent.injectOrNull<LoginService>().value?.currentTapAccount == null -> "no TapTap account signed in"
        else -> return true
    }
    logError("checkActionValid: $reason")
    return false
}
