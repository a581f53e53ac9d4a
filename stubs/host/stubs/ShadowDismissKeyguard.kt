// Stand-in fix for Robolectric's KeyguardManager shadow, which calls the dismiss callback without a
// null check. Android accepts a null callback (MainActivity passes one); this shadow lets it through.
package stubs

import android.app.Activity
import android.app.KeyguardManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyguardManager

@Implements(KeyguardManager::class)
class ShadowDismissKeyguard : ShadowKeyguardManager() {
    @Implementation
    override fun requestDismissKeyguard(activity: Activity, callback: KeyguardManager.KeyguardDismissCallback?) {
        if (callback != null) super.requestDismissKeyguard(activity, callback)
    }
}
