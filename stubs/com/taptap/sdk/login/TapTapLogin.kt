// Stand-in for the SDK's login module: signs in this device's player, no UI; kept in preferences until logout.
package com.taptap.sdk.login

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.common.network.standin.TapServerStandIn
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.json.TapJson
import java.util.UUID

object TapTapLogin {
    @Volatile private var account: TapTapAccount? = null

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences("tap_login", Context.MODE_PRIVATE)

    /**
     * Unlike the SDK's login, where the player authorizes through TapTap and may cancel or fail,
     * this stub shows no UI, ignores scopes and never calls onFail or onCancel, only onSuccess.
     */
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        // 同一设备同一玩家：openId 只生成一次；token 每次登录都新发
        val prefs = prefs(activity)
        val openId = prefs.getString("open_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("open_id", it).apply() }
        val token = AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "mac", "hmac-sha-1")
        TapServerStandIn.issueToken(token.kid, openId)
        val a = TapTapAccount(openId, "Player ${openId.take(6)}", token)
        account = a
        prefs.edit().putString("name", a.name).putString("token", TapJson.encodeToString(token)).apply()
        Handler(Looper.getMainLooper()).post { callback.onSuccess(a) }
    }

    /** 进程重启后从偏好里取回已登录的玩家，并向服务端重新登记其 token。 */
    fun getCurrentTapAccount(): TapTapAccount? = account ?: prefs(TapTapKit.context).let { prefs ->
        val token = prefs.getString("token", null)?.let { TapJson.json.decodeFromString<AccessToken>(it) }
            ?: return null
        val openId = prefs.getString("open_id", null)!!
        TapServerStandIn.issueToken(token.kid, openId)
        TapTapAccount(openId, prefs.getString("name", null)!!, token).also { account = it }
    }

    fun logout() {
        account = null
        prefs(TapTapKit.context).edit().remove("name").remove("token").apply()
    }
}
