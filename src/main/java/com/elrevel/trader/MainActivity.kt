/*
 * Runs the game as a bundled HTML page in a WebView and keeps its saved state in step with the
 * cloud through TapServices. Once the page has loaded, the flow signs in if no account is current,
 * then runs compliance, then copies the cloud save into the page's localStorage. onResume records
 * the time, and onPause reads the same localStorage key back and pushes it along with the seconds
 * played.
 */
package com.elrevel.trader

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import org.json.JSONObject
import org.json.JSONTokener

/** 启动页：初始化 SDK，WebView 载入游戏页，页面载入完成后登录 → 防沉迷 → 拉取云存档；暂停时上传存档。 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    /**
     * Elapsed-realtime milliseconds at the last onResume, read by onPause.
     */
    private var resumedAt = 0L

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TapTapSdk.init(this, TapTapSdkOptions(getString(R.string.tap_client_id), getString(R.string.tap_client_token)))
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(TapBridge(this), "TapBridge")
        // 拉取的存档只能写进已载入的游戏页，载入前 evaluateJavascript 落在空白页上
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                val account = TapServices.currentAccount()
                if (account == null) signIn() else comply(account.openId)
            }
        }
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
        TapServices.watchCloud { if (it == TapServices.CLOUD_NEED_LOGIN) signIn() }
    }

    /**
     * A null account from login ends the chain without calling comply.
     */
    private fun signIn(): Unit = TapServices.login(this) { it?.let { a -> comply(a.openId) } }

    private fun comply(openId: String): Unit = TapServices.startCompliance(this, openId) { code ->
        when (code) {
            // JSONObject.quote turns the save text into a JavaScript string literal, so quotes
            // inside the JSON cannot break the script.
            TapServices.CODE_OK -> TapServices.pullSave(this) { json ->
                if (json != null) web.evaluateJavascript("localStorage.setItem('$STATE', ${JSONObject.quote(json)})", null)
            }
            TapServices.CODE_SWITCH -> { TapServices.logout(); signIn() }
        }
    }

    override fun onResume() {
        super.onResume()
        resumedAt = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        super.onPause()
        // Example: resumed at 10000 ms and paused at 73500 ms gives 63 seconds, because the
        // division truncates.
        val seconds = ((SystemClock.elapsedRealtime() - resumedAt) / 1000).toInt()
        // 回调值是 JS 值的 JSON 形式：字符串字面量或 "null"
        web.evaluateJavascript("localStorage.getItem('$STATE')") { value ->
            val json = value?.let { JSONTokener(it).nextValue() } as? String
            if (json != null) TapServices.pushSave(this, json, seconds)
        }
    }

    companion object { private const val STATE = "fin_sim_state" }
}
