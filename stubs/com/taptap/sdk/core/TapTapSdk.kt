// Stand-in for the SDK core module: options and the one init that wires the bundled modules.
package com.taptap.sdk.core

import android.app.Application
import android.content.Context
import com.taptap.sdk.achievement.internal.AchievementInitializeTask
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.initializer.api.service.InitializerServiceImpl
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.internal.LoginServiceImpl
import com.taptap.sdk.moment.MomentInitializeTask
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

data class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val region: RegionType = RegionType.CN
)

object TapTapSdk {
    // Read by tapPkgName.
    internal var region = RegionType.CN

    fun init(context: Context, options: TapTapSdkOptions) {
        val app = context.applicationContext as Application
        TapTapKit.context = app
        region = options.region
        TapActivityLifecycleTracker.start(app)
        ServiceManagerComponent.register(InitializerService::class.java, InitializerServiceImpl(options.clientId))
        ServiceManagerComponent.register(LoginService::class.java, LoginServiceImpl)
        AchievementInitializeTask.init(context, options)
        LeaderboardInitializeTask.init(context, options)
        MomentInitializeTask.init(context, options)
    }
}
