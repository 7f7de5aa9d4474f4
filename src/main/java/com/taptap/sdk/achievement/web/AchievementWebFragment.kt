/*
 * Hosts AchievementWebView in a DialogFragment whose page URL comes from the injected initializer
 * service. The view reference exists only between onCreateView and onDestroyView.
 */
package com.taptap.sdk.achievement.web

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

// 成就网页：全屏，页面通过 "close" 关闭
@Suppress("DEPRECATION")
class AchievementWebFragment : DialogFragment() {
    private val initializerService: InitializerService by ServiceManagerComponent.inject()
    private var webView: AchievementWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        AchievementWebView(inflater.context).also {
            webView = it
            // dismissAllowingStateLoss does not throw when the page closes the dialog after the
            // activity state has been saved.
            it.registerHandler("close") { _, _ -> dismissAllowingStateLoss() }
            it.loadUrl(initializerService.getAchievementUrl("web"))
        }

    override fun onDestroyView() {
        // Destroying and clearing the view here means a recreated view starts from a fresh
        // instance.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }
}
