/*
 * Wraps the app in a dark Material theme and lays a PRO purchase dialog over it on request.
 * ProController increments the shared counter ProUi.revision. ProShell shows the dialog while that
 * counter differs from the value it last recorded as closed, and closing records the current value
 * again. A failed purchase leaves an error line in the dialog until it is closed.
 */
package store.tastyplay.voicevault

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Asks ProShell to show the PRO screen: each request bumps ProUi.revision on the activity's UI thread.
 */
class ProController(private val activity: ComponentActivity) {
    /**
     * Can be called from any thread. Two requests before a close still give one dialog, because
     * only inequality is tested.
     */
    fun show() = activity.runOnUiThread { ProUi.revision++ }
}

/**
 * The app's dark theme, with the PRO screen over the content whenever ProUi.revision moved past
 * the revision last closed.
 */
@Composable
fun ProShell(content: @Composable () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    // Starts at the current revision, so requests made before this composition began do not open
    // the dialog.
    var closed by remember { mutableIntStateOf(ProUi.revision) }
    var message by remember { mutableStateOf<String?>(null) }
    // Also clears message, so a reopened dialog starts without the old purchase error.
    val close = { closed = ProUi.revision; message = null }
    MaterialTheme(colorScheme = darkColorScheme()) {
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground, content = content)
        if (ProUi.revision != closed) AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton({ if (!ProPurchase(activity).buy()) message = "Покупка сейчас недоступна: магазин приложений не отвечает." }) { Text("Купить PRO") }
            },
            dismissButton = { TextButton(close, content = ComposableSingletons.closeButton) },
            title = { Text("PRO") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Три метки в каждой записи бесплатны. PRO: до 40 меток и CSV.")
                    Text("PRO добавляет внешний ZIP выбранной подборки.")
                    message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
}
