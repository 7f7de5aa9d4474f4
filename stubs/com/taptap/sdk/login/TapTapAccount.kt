// Stand-in for the SDK's login module: the signed-in player.
package com.taptap.sdk.login

class TapTapAccount(val openId: String, val name: String, val sdkToken: AccessToken)
