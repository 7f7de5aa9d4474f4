/*
 * Shows a full-screen leaderboard web page in a dialog fragment over a host Activity and closes it
 * on request from the page, the close button or the host's back action. The serialized arguments
 * are decoded in onCreate, and onViewCreated builds the WebView with its JS bridge handlers,
 * starts collecting the view model's URL state and asks the view model for the URL. The view model
 * has its own store, so it lasts only as long as this fragment instance. Because the dialog window
 * cannot take focus, HostBackGuard hooks the host Activity's back handling between onStart and
 * onStop. Storage permission requests from the page suspend on a deferred that
 * onRequestPermissionsResult or teardown completes.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.taptap.sdk.components.androidx.immersive.ImmersiveUtils
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewFactory
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewProgress
import com.taptap.sdk.components.androidx.webview.inteceptor.DefaultInterceptor
import com.taptap.sdk.components.androidx.webview.inteceptor.RealChain
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.NativeCloseHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.OpenUserProfileDialogHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.SaveImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.ShareImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkCommonParamsHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkEnvHandler
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.androidx.LeaderboardFactory
import com.taptap.sdk.leaderboard.androidx.R
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.androidx.databinding.DialogFragmentLeaderboardBinding
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.ui.ILeaderboardDialogFragment
import com.taptap.sdk.leaderboard.ui.UiState
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PlatformLeaderboardDialogFragment : DialogFragment(), ILeaderboardDialogFragment {
    /**
     * A private store cleared in onDestroy, so the view model is created for and dropped with this
     * fragment instance rather than shared with the Activity.
     */
    private val viewModelStore = ViewModelStore()

    private val viewModel: LeaderboardViewModel by lazy {
        ViewModelProvider(
            viewModelStore,
            LeaderboardFactory(LeaderboardInitializeTask.sdkOptions)
        )[LeaderboardViewModel::class.java]
    }
    /**
     * Null when no login service is registered; the access token passed to the page is then null
     * too.
     */
    private val loginService: LoginService? by ServiceManagerComponent.injectOrNull()

    /**
     * Set only when the arguments bundle holds EXTRA_ARGUMENTS, as newInstance provides; loadData
     * reads it and throws if it was never set.
     */
    private lateinit var dialogArgs: LeaderboardDialogArguments
    private var _binding: DialogFragmentLeaderboardBinding? = null
    private val binding: DialogFragmentLeaderboardBinding
        get() = _binding ?: error("DialogFragmentLeaderboardBinding is only valid between onCreateView and onDestroyView.")

    private var scope: CoroutineScope? = null
    private var saveImageHandler: SaveImageHandler? = null
    private var hostBackGuard: HostBackGuard? = null
    /**
     * Holds at most one pending permission request; completePermission resolves and clears it.
     */
    private var permissionDeferred: CompletableDeferred<Boolean>? = null
    private var progressWebViewContainer: TapSDKWebViewProgress.ProgressWebViewContainer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 关闭默认标题栏，使用全屏主题
        setStyle(
            STYLE_NO_TITLE,
            R.style.com_taptap_sdk_leaderboard_androidx_fullscreen_dialog
        )

        // Reverses the JSON encoding done in newInstance.
        arguments?.getString(EXTRA_ARGUMENTS)?.let {
            dialogArgs = TapJson.json.decodeFromString<LeaderboardDialogArguments>(it)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Applied here for the new dialog and again in onStart, so the window has these
            // attributes before it is shown.
            applyWindowStyle(window)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogFragmentLeaderboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no host Activity nothing is built: no scope, no WebView and no data request.
        val hostActivity = activity ?: return
        val fragmentScope = MainScope().also { scope = it }
        val handler = SaveImageHandler(
            action = "saveImage",
            context = hostActivity
        ).apply {
            // Lets the save-image bridge call suspend until the runtime permission dialog answers.
            setPermissionRequester { permission -> requestPermission(permission) }
        }
        saveImageHandler = handler
        val webView = configureWebviewContainer(hostActivity, handler)
        setupObservers(webView, fragmentScope)
        // Runs after the collector is launched, so the URL the view model emits for this request
        // is seen and loaded.
        loadData()

        binding.leaderboardWebClose.setDebounceClickListener(handle = { hide() })
    }

    override fun onStart() {
        // DialogFragment.onStart shows the dialog, so the style is set before that and the back
        // guard is installed after it.
        applyWindowStyle(dialog?.window)
        super.onStart()
        // onStart can run many times per view; the guard ignores repeat installs and onStop
        // removes it.
        installHostBackGuard()
    }

    override fun onStop() {
        uninstallHostBackGuard()
        super.onStop()
    }

    override fun onDestroyView() {
        // Also called here in case onStop did not run before the view went away.
        uninstallHostBackGuard()
        saveImageHandler?.cleanup()
        saveImageHandler = null
        progressWebViewContainer?.cleanup()
        progressWebViewContainer?.destroy()
        progressWebViewContainer = null
        scope?.cancel()
        scope = null
        // Resumes any coroutine still waiting in requestPermission with false, so it does not stay
        // suspended after the scope and view are gone.
        completePermission(false)
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        viewModelStore.clear()
        super.onDestroy()
    }

    override fun show(activity: Activity) {
        dispatchOnUiThread(activity) {
            // Uses the same duplicate-tag check as the companion show, so showing an instance
            // while one is already attached does nothing.
            show(activity.fragmentManager, this)
        }
    }

    override fun hide() {
        dismissAllowingStateLoss()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return
        }
        // An empty result array, as when the request is interrupted, yields null here and counts
        // as denied.
        completePermission(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    private suspend fun requestPermission(permission: String): Boolean {
        // Only external storage write is handled; any other permission is reported as denied
        // without asking.
        if (permission != Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            return false
        }

        val hostActivity = activity ?: return false
        if (hostActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        if (!isAdded) {
            return false
        }

        // Resolves any earlier pending request as denied before replacing it, so only one deferred
        // is ever waited on.
        completePermission(false)
        val deferred = CompletableDeferred<Boolean>()
        permissionDeferred = deferred
        // If requestPermissions throws, for example when the fragment has been detached, the
        // request is resolved as denied instead of leaving the caller waiting.
        return runCatching {
            requestPermissions(arrayOf(permission), REQUEST_STORAGE_PERMISSION)
            deferred.await()
        }.getOrElse {
            completePermission(false)
            false
        }
    }

    private fun completePermission(granted: Boolean) {
        permissionDeferred?.complete(granted)
        permissionDeferred = null
    }

    private fun setupObservers(
        view: WebView,
        scope: CoroutineScope
    ) {
        // Runs on the main scope created in onViewCreated and stops when onDestroyView cancels it.
        scope.launch {
            viewModel.webViewState.collect { state ->
                if (state is UiState.Success) {
                    view.loadUrl(state.data)
                }
            }
        }
    }

    private fun loadData() {
        viewModel.getLeaderboardUrl(
            dialogArgs.leaderboardId,
            dialogArgs.collection
        )
    }

    private fun configureWebviewContainer(
        hostActivity: Activity,
        saveImageHandler: SaveImageHandler
    ): WebView {
        // Built from the application context so the WebView itself does not hold the Activity;
        // handlers that need the Activity get it separately.
        val webView = TapSDKWebViewFactory.create(hostActivity.applicationContext)
            .applyTapSDKBasicSettings()
            .withDefaultWebViewClient(RealChain(listOf(DefaultInterceptor())))
            .withDefaultWebChromeClient()
            .withCookies(
                "https://www.sdk-web.example/",
                hashMapOf("skip_captcha" to "1")
            )
            .withWebContentsDebuggingEnabled(false)
            .registerJSBridgeHandler(saveImageHandler)
            .registerJSBridgeHandler(
                ShareImageHandler(
                    action = "openImgShareWindow",
                    context = hostActivity,
                    canShareCallback = { TapTapLeaderboard.getShareCallback() != null },
                    shareCallback = TapTapLeaderboard::handleShareImage
                )
            )
            .registerJSBridgeHandler(
                NativeCloseHandler(
                    action = "showNativeClose",
                    context = hostActivity,
                    nativeCloseCallback = {
                        val currentBinding = _binding ?: return@NativeCloseHandler
                        if (it) currentBinding.leaderboardWebClose.visible() else currentBinding.leaderboardWebClose.gone()
                    }
                )
            )
            .registerJSBridgeHandler(
                OpenUserProfileDialogHandler(
                    action = "openTapUserCard",
                    context = hostActivity,
                    userProfileCallback = { userId ->
                        TapTapLeaderboard.openTapProfileDialog(hostActivity, userId)
                    }
                )
            )
            .registerJSBridgeHandler(
                TapSdkEnvHandler(
                    action = "tapEnv",
                    context = hostActivity,
                    sdkOptions = LeaderboardInitializeTask.sdkOptions,
                    sharingEnabled = TapTapLeaderboard.getShareCallback() != null
                )
            )
            .registerJSBridgeHandler(
                TapSdkCommonParamsHandler(
                    action = "getCommonParams",
                    context = hostActivity,
                    sdkOptions = LeaderboardInitializeTask.sdkOptions,
                    accessToken = getAccessTokenByLoginService(loginService)
                )
            )
            .build()

        binding.webViewContainer.addView(
            TapSDKWebViewProgress.wrapWithProgressBar(
                context = hostActivity,
                webView = webView,
                onCloseCallback = { hide() },
                showErrorFeedback = true
            ).also { progressWebViewContainer = it },
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        return webView
    }

    private fun getAccessTokenByLoginService(loginService: LoginService?): String? {
        // Returns null when there is no login service, no current account or no token; otherwise
        // the token object as a JSON string.
        val sdkToken = loginService?.currentTapAccount?.sdkToken ?: return null
        return Json.encodeToString(sdkToken)
    }

    private fun installHostBackGuard() {
        val hostActivity = activity ?: return
        // Keeps a second install from wrapping the host's window callback twice.
        if (hostBackGuard != null) {
            return
        }

        HostBackGuard(hostActivity, ::hide)
            .also {
                it.install()
                hostBackGuard = it
            }
    }

    private fun uninstallHostBackGuard() {
        hostBackGuard?.uninstall()
        hostBackGuard = null
    }

    private fun applyWindowStyle(window: Window?) {
        val resolvedWindow = window ?: return
        resolvedWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // setFlags sets every bit in the mask to its value in the first argument: hardware
        // acceleration and not-focusable are turned on, and dim-behind, which is in the mask only,
        // is turned off.
        resolvedWindow.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_DIM_BEHIND
        )
        resolvedWindow.attributes = resolvedWindow.attributes.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            // With dimming off, the area around the page stays transparent and the host shows
            // through.
            dimAmount = 0f
        }
        resolvedWindow.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        ImmersiveUtils.applyImmersiveSettgings(resolvedWindow)
    }

    // 弹窗窗口不可获取焦点，由宿主 Activity 拦截返回事件并关闭弹窗
    private class HostBackGuard(
        private val activity: Activity,
        val onBack: () -> Unit
    ) {
        /**
         * Captured once at construction; uninstall restores this value, so a guard must be created
         * after any other wrapper it should keep.
         */
        private val originalCallback = activity.window?.callback
        private var installedCallback: Window.Callback? = null
        private var backInvokedCallback: OnBackInvokedCallback? = null

        fun install() {
            val window = activity.window ?: return
            val original = originalCallback ?: return
            // Delegates every other window callback to the host's original one and only overrides
            // key dispatch.
            val wrapped = object : Window.Callback by original {
                override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                        // Both down and up of the back key are consumed, but onBack runs only on
                        // up, so one press dismisses once.
                        if (event.action == KeyEvent.ACTION_UP) {
                            onBack()
                        }
                        return true
                    }
                    return original.dispatchKeyEvent(event)
                }
            }
            wrapped.also { callback ->
                window.callback = callback
                installedCallback = callback
            }

            // From API 33 back gestures may go through the OnBackInvokedDispatcher instead of key
            // events; overlay priority puts this callback ahead of the host's default ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                OnBackInvokedCallback { onBack() }.also { callback ->
                    activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                        callback
                    )
                    backInvokedCallback = callback
                }
            }
        }

        fun uninstall() {
            activity.window?.let { window ->
                if (installedCallback != null && window.callback === installedCallback) {
                    window.callback = originalCallback
                }
            }
            installedCallback = null

            backInvokedCallback?.let { callback ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // A failed unregister is ignored so teardown always goes on to clear the
                    // field.
                    runCatching {
                        activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback)
                    }
                }
            }
            backInvokedCallback = null
        }
    }

    companion object {
        /**
         * Used by the companion show to find an attached dialog and skip adding a second one.
         */
        private const val TAG = "com_taptap_sdk_leaderboard_androidx_platform_leaderboard_dialog"
        /**
         * Checked in onRequestPermissionsResult so that results for other request codes do not
         * complete the pending save-image request.
         */
        private const val REQUEST_STORAGE_PERMISSION = 1001

        private const val EXTRA_ARGUMENTS = "extra_com_taptap_sdk_leaderboard_androidx_leaderboard"

        fun newInstance(arguments: LeaderboardDialogArguments): PlatformLeaderboardDialogFragment {
            return PlatformLeaderboardDialogFragment().apply {
                this.arguments = Bundle().apply {
                    // Stored as a JSON string, because the arguments object goes into the Bundle
                    // only as a string.
                    putString(EXTRA_ARGUMENTS, Json.encodeToString(arguments))
                }
            }
        }

        fun show(
            activity: Activity,
            arguments: LeaderboardDialogArguments,
        ) {
            dispatchOnUiThread(activity) {
                show(activity.fragmentManager, newInstance(arguments))
            }
        }

        private fun show(
            fragmentManager: FragmentManager,
            fragment: PlatformLeaderboardDialogFragment
        ) {
            // With a dialog already attached under TAG, this call does nothing, so repeated calls
            // show one dialog.
            if (fragmentManager.findFragmentByTag(TAG) != null) {
                return
            }

            fragmentManager.beginTransaction()
                .add(fragment, TAG)
                .commitNowAllowingStateLoss()
        }

        private fun dispatchOnUiThread(activity: Activity, action: () -> Unit) {
            val runnable = Runnable {
                // Checked when the action actually runs, since a posted runnable may run after the
                // Activity has started finishing.
                if (activity.isFinishing || activity.isDestroyed) {
                    return@Runnable
                }
                action()
            }

            // Runs inline on the main thread and posts to the UI thread from any other thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run()
                return
            }

            activity.runOnUiThread(runnable)
        }
    }
}
