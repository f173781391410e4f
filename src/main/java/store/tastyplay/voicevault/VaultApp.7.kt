package store.tastyplay.voicevault

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Helpers behind the clip dialog (seeking, adding, selecting and removing
// markers) and the marker dialog (editing marker text and showing a save
// error).
private fun seekBack(player: ClipPlayer, ui: PlayerUi) = player.seek(ui.position - 10000)

/**
 * Positions and seeks are in milliseconds, so this jumps 10 s. Neither direction is clamped here.
 */
private fun seekForward(player: ClipPlayer, ui: PlayerUi) = player.seek(ui.position + 10000)

private fun addMarkerAtPosition(
    clip: Clip,
    confirm: (String, () -> Unit) -> Unit,
    ui: PlayerUi,
    editingMarker: MutableState<ClipMarker?>,
) {
    fun startMarker() {
        // Clamped to 0..duration. For example, a position of -500 becomes 0, and 95000 on a 90000
        // ms clip becomes 90000.
        editingMarker.value = ClipMarker(
            offsetMs = ui.position.coerceIn(0L, clip.duration),
            text = "",
        )
    }
    // From the third marker on, ask before adding another one.
    if (clip.markers.size < 3) {
        startMarker()
    } else {
        confirm("Больше трёх меток", ::startMarker)
    }
}

private fun seekToMarker(player: ClipPlayer, marker: ClipMarker) = player.seek(marker.offsetMs)

private fun selectMarker(marker: ClipMarker, editingMarker: MutableState<ClipMarker?>) {
    editingMarker.value = marker
}

private fun releaseMarker(
    marker: ClipMarker,
    pendingRemoval: MutableState<ClipMarker?>,
) {
    pendingRemoval.value = marker
}

private fun removeMarker(
    onSave: (Clip) -> Boolean,
    clip: Clip,
    marker: ClipMarker,
    pendingRemoval: MutableState<ClipMarker?>,
) {
    // The pending removal is cleared only when the save reports success. After a failure the
    // marker stays pending and the removal can be tried again.
    if (onSave(clip.copy(markers = clip.markers.filterNot { it.id == marker.id }))) pendingRemoval.value = null
}

@Composable
private fun MarkerDialog(
    marker: ClipMarker,
    onDismiss: () -> Unit,
    onSave: (ClipMarker) -> Boolean,
) {
    // Keyed by marker id, so opening a different marker resets the draft text and the error flag.
    // The same marker keeps them across recompositions.
    val text = remember(marker.id) { mutableStateOf(marker.text) }
    val saveFailed = remember(marker.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = text.value.isNotBlank(),
                onClick = {
                    saveFailed.value = !onSave(marker.copy(text = text.value.trim()))
                },
            ) { Text("Сохранить метку") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Метка ${clock(marker.offsetMs)}") },
        text = {
            Column {
                Text(
                    "Коротко запишите, что важно в этом месте. Положение метки фиксируется при нажатии кнопки.",
                )
                // Typed or pasted input is cut to 240 characters. The label counts against that
                // limit, and saving sends the trimmed text.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it.take(240) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Заметка · ${text.value.length}/240") },
                    maxLines = 5,
                    minLines = 2,
                )
                if (saveFailed.value) {
                    Text(
                        "Не удалось сохранить. Проверьте свободное место и лимит 1000 меток. Текст остаётся здесь до закрытия.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}
