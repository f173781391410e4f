/*
 * Keeps one ProController per activity in a concurrent map and gates PRO-only actions. install
 * must run before show, or show does nothing; release drops the activity's entry. guard checks
 * ProPurchase on every call. It runs the action when that check passes, and otherwise shows a
 * toast and the controller. revision is Compose-observable state.
 */
package store.tastyplay.voicevault

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()
    var revision by mutableIntStateOf(0)

    fun install(activity: ComponentActivity) {
        // The check keeps the existing controller when install is called again for the same
        // activity.
        if (!controllers.containsKey(activity)) controllers[activity] = ProController(activity)
    }

    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    fun show(activity: ComponentActivity) {
        controllers[activity]?.show()
    }

    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        if (ProPurchase(activity).active()) action()
        else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}
