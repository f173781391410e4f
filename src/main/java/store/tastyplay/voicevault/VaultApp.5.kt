package store.tastyplay.voicevault

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun ClipDialog(
    clip: Clip,
    player: ClipPlayer,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onExport: () -> Unit,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onFavorite: () -> Unit,
    onUpdate: (Clip) -> Boolean,
    onGuardPro: (String, () -> Unit) -> Unit,
    onExportMarkers: () -> Unit
) {
    val playerUi = player.state
    // Keyed on clip.id, so a pending edit or delete is dropped when the dialog switches to another
    // clip, rather than applying to the wrong clip's markers.
    var editingMarker by remember(clip.id) { mutableStateOf<ClipMarker?>(null) }
    var deletingMarker by remember(clip.id) { mutableStateOf<ClipMarker?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
        title = { Text(clip.title) },
        text = {
            ClipDialogDetails(
                clip = clip,
                playerUi = playerUi,
                enabled = enabled,
                player = player,
                onEditMarker = { editingMarker = it },
                onGuardPro = onGuardPro,
                onExportMarkers = onExportMarkers,
                onExport = onExport,
                onShare = onShare,
                onEdit = onEdit,
                onFavorite = onFavorite,
                onDeleteMarker = { deletingMarker = it }
            )
        }
    )
    editingMarker?.let { marker ->
        MarkerDialog(marker, { editingMarker = null }) { updated ->
            // Replace the marker with the same id, or append it as a new one.
            val exists = clip.markers.any { it.id == updated.id }
            val markers = if (exists) {
                // Replacing in place keeps the marker at its existing position in the list.
                clip.markers.map { if (it.id == updated.id) updated else it }
            } else {
                // New markers go on the end; the list is not re-sorted by offset here.
                clip.markers + updated
            }
            // The editor closes only when onUpdate reports the save succeeded; on failure it stays
            // open with the user's input, and the result goes back to MarkerDialog.
            val saved = onUpdate(clip.copy(markers = markers))
            if (saved) {
                editingMarker = null
            }
            saved
        }
    }
    deletingMarker?.let { marker ->
        AlertDialog(
            onDismissRequest = { deletingMarker = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (onUpdate(clip.copy(markers = clip.markers.filterNot { it.id == marker.id }))) {
                            // As with editing, a failed update leaves the confirmation open.
                            deletingMarker = null
                        }
                    },
                    enabled = enabled
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { deletingMarker = null }) { Text("Отмена") }
            },
            title = { Text("Удалить метку?") },
            text = {
                Text("Метка ${clock(marker.offsetMs)} и её заметка будут удалены. Аудиофайл останется без изменений.")
            }
        )
    }
}
