// Stand-in for the SDK's web view components: a web view with a progress bar and error feedback.
package com.taptap.sdk.components.androidx.webview

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

object TapSDKWebViewProgress {
    fun wrapWithProgressBar(
        context: Context,
        webView: WebView,
        onCloseCallback: () -> Unit,
        showErrorFeedback: Boolean
    ) = ProgressWebViewContainer(context, webView, onCloseCallback, showErrorFeedback)

    /** Page events reach it from the factory's default clients. */
    class ProgressWebViewContainer(
        context: Context,
        private val webView: WebView,
        onCloseCallback: () -> Unit,
        private val showErrorFeedback: Boolean
    ) : FrameLayout(context) {
        private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        private val errorView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            visibility = View.GONE
            addView(Button(context).apply {
                text = "Retry"
                setOnClickListener { webView.reload() }
            })
            addView(Button(context).apply {
                text = "Close"
                setOnClickListener { onCloseCallback() }
            })
        }

        init {
            addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            addView(progressBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            addView(errorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        internal fun onProgress(progress: Int) {
            progressBar.progress = progress
            progressBar.visibility = if (progress < 100) View.VISIBLE else View.GONE
        }

        internal fun onPageStarted() {
            errorView.visibility = View.GONE
            onProgress(0)
        }

        internal fun onMainFrameError() {
            if (showErrorFeedback) errorView.visibility = View.VISIBLE
        }

        fun cleanup() {
            webView.webViewClient = WebViewClient()
            webView.webChromeClient = null
        }

        fun destroy() {
            removeView(webView)
            webView.destroy()
        }
    }
}
