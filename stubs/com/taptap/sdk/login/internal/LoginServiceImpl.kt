// Stand-in for the SDK's login module: LoginService over TapTapLogin (registered by TapTapSdk.init).
package com.taptap.sdk.login.internal

import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.login.api.LoginService

object LoginServiceImpl : LoginService {
    override val currentTapAccount: TapTapAccount? get() = TapTapLogin.getCurrentTapAccount()
}
