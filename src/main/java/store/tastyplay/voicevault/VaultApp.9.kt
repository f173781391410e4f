package store.tastyplay.voicevault

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Small state accessors and content helpers used by the screens and dialogs of this file.

private fun helpShown(state: MutableState<Boolean>): Boolean {
    // The delegated read goes to state.value, so a caller running during composition recomposes
    // whenever the flag changes.
    var shown by state
    return shown
}

private fun setHelpShown(state: MutableState<Boolean>, value: Boolean) {
    var shown by state
    shown = value
}

/**
 * Extension on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable private fun LazyItemScope.HelpNote(enabled: Boolean, state: MutableState<Boolean>) {
    Text(
        "AndroidX, Material Components, Kotlin и kotlinx.coroutines — Apache License 2.0. " +
            "Демо-тоны создаются алгоритмом этого проекта, сторонние записи не включены.",
        style = MaterialTheme.typography.bodySmall,
    )
    // The lambda is remembered once for this call site, so it keeps the state passed at first
    // composition and is not rebuilt on recomposition.
    TextButton(onClick = remember { { setHelpShown(state, true) } }, enabled = enabled) {
        helpButtonLabel()
    }
}

private fun currentRecordingUi(state: State<RecordingUi>): RecordingUi {
    val value by state
    return value
}

private fun setIndex(state: MutableIntState, value: Int) {
    var index by state
    index = value
}

private fun setText(state: MutableState<String>, value: String) {
    var text by state
    text = value
}

private fun setClip(state: MutableState<Clip?>, value: Clip?) {
    var clip by state
    clip = value
}

internal fun setLevel(state: MutableFloatState, value: Float) {
    var level by state
    level = value
}

private fun setClips(state: MutableState<List<Clip>>, value: List<Clip>) {
    var clips by state
    clips = value
}

private fun setMarker(state: MutableState<ClipMarker?>, value: ClipMarker?) {
    var marker by state
    marker = value
}
