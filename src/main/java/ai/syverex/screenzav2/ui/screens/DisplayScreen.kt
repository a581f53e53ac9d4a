/*
 * Shows a full-screen WebView that loads displayUrl and reports main-frame loads, main-frame
 * errors and renderer crashes to the view model, with an "Offline" badge over its top-right
 * corner. After creation, the WebView is driven by the view model's event stream through
 * webViewRef, which the factory sets and disposal clears. The network monitor's online flag feeds
 * both the badge and applyNetworkMode, which runs once in the factory and again in update on every
 * recomposition. The badge shows when either the isOffline argument or the monitor reports no
 * network.
 */
package ai.syverex.screenzav2.ui.screens

import ai.syverex.screenzav2.ui.PlayerEvent
import ai.syverex.screenzav2.ui.PlayerViewModel
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ServiceWorkerController
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Text
import kotlinx.coroutines.flow.collectLatest

@Composable
fun DisplayScreen(displayUrl: String, isOffline: Boolean, viewModel: PlayerViewModel) {
    val networkMonitor = viewModel.networkMonitor
    // Seeding with isCurrentlyOnline lets the first frame use the real state instead of a fixed
    // default; each new value recomposes, which reruns the AndroidView update block.
    val isOnline by networkMonitor.isOnline().collectAsState(
        initial = networkMonitor.isCurrentlyOnline(),
    )

    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    // Keyed on Unit, so collection starts once and lasts while this screen is composed. Because
    // webViewRef?. does nothing on null, events emitted before the factory runs or after disposal
    // are dropped.
    LaunchedEffect(Unit) {
        viewModel.events.collectLatest { event ->
            when (event) {
                is PlayerEvent.WebViewLoadUrl -> webViewRef?.loadUrl(event.url)
                is PlayerEvent.ReloadWebView -> webViewRef?.reload()
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply webView@{
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    CookieManager.getInstance().apply {
                        setAcceptCookie(true)
                        // Lets content from other origins loaded inside this WebView set and read
                        // its own cookies.
                        setAcceptThirdPartyCookies(this@webView, true)
                    }
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true

                        setSupportZoom(false)
                        displayZoomControls = false
                        builtInZoomControls = false
                        loadWithOverviewMode = true
                        useWideViewPort = true

                        // Lets audio and video start without a tap or key press.
                        mediaPlaybackRequiresUserGesture = false
                        // An HTTPS page cannot pull in HTTP subresources.
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        cacheMode = WebSettings.LOAD_DEFAULT

                        allowFileAccess = false
                        allowContentAccess = false
                        setGeolocationEnabled(false)
                    }

                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    isLongClickable = false
                    // Returning true consumes every long press, so no text selection or context
                    // menu appears.
                    setOnLongClickListener { true }
                    setLayerType(View.LAYER_TYPE_HARDWARE, null)

                    // The main frame's load, errors and a renderer crash go to the view model.
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String?) {
                            viewModel.onWebViewLoaded()
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError,
                        ) {
                            // Failures of subresources such as images or scripts are ignored; only
                            // the page itself counts as an error.
                            if (request.isForMainFrame) {
                                viewModel.onWebViewError(error.errorCode, error.description.toString())
                            }
                        }

                        override fun onReceivedHttpError(
                            view: WebView,
                            request: WebResourceRequest,
                            errorResponse: WebResourceResponse,
                        ) {
                            if (request.isForMainFrame) viewModel.onWebViewHttpError(errorResponse.statusCode)
                        }

                        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                            viewModel.onWebViewCrash()
                            // Returning true tells WebView the crash was handled, so the app
                            // process is not killed along with the renderer.
                            return true
                        }
                    }
                    webChromeClient = object : WebChromeClient() {}

                    // Applied before loadUrl so the very first load already follows the current
                    // network state.
                    applyNetworkMode(this, isOnline)
                    webViewRef = this
                    loadUrl(displayUrl)
                }
            },
            update = { webView ->
                applyNetworkMode(webView, isOnline)
            },
        )

        // For example, if isOffline is false but the monitor reports offline, the badge still
        // shows.
        if (isOffline || !isOnline) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC111B30))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Text(
                    text = "Offline",
                    color = Color(0xFFE5484D),
                    fontSize = 12.sp,
                )
            }
        }
    }

    // Destroying the WebView stops its page, media and timers; clearing the reference makes later
    // events no-ops instead of touching a destroyed WebView.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef?.destroy()
            webViewRef = null
        }
    }
}

// While offline, blocks network loads for the page and its service workers and prefers the cache.
private fun applyNetworkMode(webView: WebView, online: Boolean) {
    // Sets navigator.onLine for the page and fires its online or offline event, so page scripts
    // can react.
    webView.setNetworkAvailable(online)

    webView.settings.apply {
        blockNetworkLoads = !online
        // Offline, cached copies are used even when expired. Because network loads are blocked,
        // any resource missing from the cache fails. Online, normal cache rules apply.
        cacheMode = if (online) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
    }

    // These settings come from a process-wide controller, so they apply to every service worker in
    // the app, not just this WebView's.
    ServiceWorkerController.getInstance().serviceWorkerWebSettings.apply {
        blockNetworkLoads = !online
        cacheMode = if (online) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
    }
}
