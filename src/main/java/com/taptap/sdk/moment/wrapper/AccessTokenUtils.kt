/*
 * Gives the bridge page the signed-in account's token, or an error shaped as {"err": message}, as
 * a string passed to a bridge response callback. It also reports denied authorization by log and
 * local broadcast.
 */
package com.taptap.sdk.moment.wrapper

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback
import org.json.JSONObject

object AccessTokenUtils {
    @JvmStatic
    fun getAccessToken(callback: WebViewJavascriptBridgeResponseCallback) {
        val account = TapTapLogin.getCurrentTapAccount()
        // Answers at once from the current account, with no login prompt; with no account it
        // returns the not_login error.
        callback.onResult(if (account != null) token(account) else error("not_login"))
    }

    @JvmStatic
    fun loginByTap(activity: Activity, callback: WebViewJavascriptBridgeResponseCallback) {
        TapTapLogin.loginWithScopes(activity, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) = callback.onResult(token(result))
            // An exception without a message is reported as login_fail.
            override fun onFail(exception: TapTapException) = callback.onResult(error(exception.message ?: "login_fail"))
            override fun onCancel() = callback.onResult(error("login_cancel"))
        })
    }

    @JvmStatic
    fun authDenied(error: String, reason: String) {
        logError("moment auth denied: $reason $error")
        // Besides the log line, the error and reason go out as a local broadcast under the
        // auth_denied action.
        SimpleLocalBroadcastManager.getInstance()
            .sendBroadcast("auth_denied.moment.taptap.action", mapOf("error" to error, "reason" to reason))
    }

    private fun token(account: TapTapAccount) = TapJson.encodeToString(account.sdkToken)

    private fun error(msg: String) = JSONObject().put("err", msg).toString()
}
