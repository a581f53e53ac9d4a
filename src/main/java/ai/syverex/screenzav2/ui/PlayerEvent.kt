package ai.syverex.screenzav2.ui

/**
 * One-time side effects from ViewModel to Screen/WebView.
 */
sealed class PlayerEvent {
    data object ReloadWebView : PlayerEvent()

    /**
     * Carries the target address for the WebView to load, unlike a reload, which reuses the
     * current page.
     */
    data class WebViewLoadUrl(val url: String) : PlayerEvent()
}
