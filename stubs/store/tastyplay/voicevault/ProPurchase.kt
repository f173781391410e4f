package store.tastyplay.voicevault

import androidx.activity.ComponentActivity

/**
 * Stand-in for the app store's billing service, which these machines can't reach. It sells
 * nothing: active() answers unpaid and buy() fails. Only a test's own call sets [grantedByTest].
 */
class ProPurchase(@Suppress("UNUSED_PARAMETER") activity: ComponentActivity) {
    fun active() = grantedByTest

    fun buy() = false

    companion object {
        var grantedByTest = false
    }
}
