/*
 * Shows the bundled privacy page in a plain WebView with default settings, so JavaScript stays
 * off.
 */
package com.elrevel.trader

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** 隐私政策页（TapBridge.openPrivacy 打开）。 */
class PrivacyPolicyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        setContentView(web)
        web.loadUrl("file:///android_asset/privacy.html")
    }
}
