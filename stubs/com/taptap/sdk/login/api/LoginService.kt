// Stand-in for the SDK's login module: the login service other modules look up.
package com.taptap.sdk.login.api

import com.taptap.sdk.login.TapTapAccount

interface LoginService {
    val currentTapAccount: TapTapAccount?
}
