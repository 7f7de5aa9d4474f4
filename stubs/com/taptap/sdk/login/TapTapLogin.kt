// Stand-in for the SDK's login module: signs in this device's player, no UI.
package com.taptap.sdk.login

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.common.network.standin.TapServerStandIn
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import java.util.UUID

object TapTapLogin {
    @Volatile private var account: TapTapAccount? = null

    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        // 同一设备同一玩家：openId 只生成一次；token 每次登录都新发
        val prefs = activity.applicationContext.getSharedPreferences("tap_login", Context.MODE_PRIVATE)
        val openId = prefs.getString("open_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("open_id", it).apply() }
        val token = AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString())
        TapServerStandIn.issueToken(token.kid, openId)
        val a = TapTapAccount(openId, "Player ${openId.take(6)}", token)
        account = a
        Handler(Looper.getMainLooper()).post { callback.onSuccess(a) }
    }

    fun getCurrentTapAccount(): TapTapAccount? = account

    fun logout() { account = null }
}
