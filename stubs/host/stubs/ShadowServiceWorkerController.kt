// Stand-in for the WebView provider's ServiceWorkerController, which android-all cannot create
// under Robolectric (WebViewFactory.getProvider throws): a shadow that keeps the settings it is given.
package stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val controller = object : ServiceWorkerController() {
            private val settings = object : ServiceWorkerWebSettings() {
                private var cache = WebSettings.LOAD_DEFAULT
                private var content = true
                private var file = false
                private var block = false
                override fun setCacheMode(mode: Int) { cache = mode }
                override fun getCacheMode() = cache
                override fun setAllowContentAccess(allow: Boolean) { content = allow }
                override fun getAllowContentAccess() = content
                override fun setAllowFileAccess(allow: Boolean) { file = allow }
                override fun getAllowFileAccess() = file
                override fun setBlockNetworkLoads(flag: Boolean) { block = flag }
                override fun getBlockNetworkLoads() = block
            }
            override fun getServiceWorkerWebSettings() = settings
            // Any client passed here is dropped, so no ServiceWorkerClient sees service worker
            // requests, unlike Android, which hands those requests to the client that was set.
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
