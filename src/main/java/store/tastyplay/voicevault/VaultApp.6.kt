package store.tastyplay.voicevault

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Forward10
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Replay10
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.max

val Lavender = Color(0xFFBDB8ED)

// This file shows part of the VaultApp.kt file: the body of the clip detail dialog, which lays out
// the clip's details, playback controls, note, time markers and action buttons.
// Used here, declared in other parts:
//   fun clock(ms: Long): String
//   fun size(bytes: Long): String
//   fun date(time: Long): String
//   private fun rewindClip(player: ClipPlayer, ui: PlayerUi)
//   private fun forwardClip(player: ClipPlayer, ui: PlayerUi)
//   private fun addMarker(clip: Clip, onAdd: (Clip, PlayerUi) -> Unit, ui: PlayerUi, editState: MutableState<MarkerEdit?>)
@Composable
fun ClipDialogBody(
    clip: Clip,
    ui: PlayerUi,
    enabled: Boolean,
    player: ClipPlayer,
    editState: MutableState<MarkerEdit?>,
    deleteState: MutableState<MarkerDelete?>,
    onDone: () -> Unit,
    onShare: () -> Unit,
    onOpenAction: () -> Unit,
    onFavoriteToggle: () -> Unit,
    onExportMarkers: () -> Unit,
    onAddMarker: (Clip, PlayerUi) -> Unit
) {
    // The height is capped at 420dp and the body scrolls, so a long marker list stays inside the
    // dialog.
    Column(
        Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // substringAfterLast returns the whole name when there is no dot, so "take" shows as
        // "TAKE", and "a.m4a" shows as "M4A".
        Text("${clip.category} · ${clip.fileName.substringAfterLast('.').uppercase()} · ${size(clip.bytes)}", style = MaterialTheme.typography.labelMedium)
        Text(date(clip.createdAt), style = MaterialTheme.typography.bodySmall)
        if (clip.demo) Text("Демонстрационный синтетический тон. Это не запись микрофона.", color = Lavender)
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text("${clock(ui.position)} / ${clock(ui.duration)}", style = MaterialTheme.typography.headlineSmall)
        // max(1L, duration) keeps the range non-empty while the duration is still 0, giving 0..1
        // instead of 0..0. The position is clamped into that range. For example, a position of
        // 5000 with a duration of 0 shows at 1.
        Slider(ui.position.toFloat().coerceIn(0f, max(1L, ui.duration).toFloat()), { player.seek(it.toLong()) }, enabled = enabled && ui.ready, valueRange = 0f..max(1L, ui.duration).toFloat())
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton({ rewindClip(player, ui) }, enabled = enabled && ui.ready) { Icon(Icons.Outlined.Replay10, null) }
            Button({ player.toggle() }, enabled = enabled && ui.ready) { Text(if (ui.playing) "Пауза" else "Слушать") }
            TextButton({ forwardClip(player, ui) }, enabled = enabled && ui.ready) { Icon(Icons.Outlined.Forward10, null) }
        }
        if (clip.note.isNotBlank()) Text(clip.note)
        Row {
            TextButton(onOpenAction, enabled = enabled) { Icon(Icons.Outlined.MoreVert, null); Text("Действия") }
            // A trashed clip can't be favourited, but its current star is still shown.
            IconButton(onFavoriteToggle, enabled = enabled && !clip.trashed) { Icon(if (clip.favorite) Icons.Outlined.Star else Icons.Outlined.StarBorder, null) }
        }
        HorizontalDivider()
        Text("Метки времени · ${clip.markers.size}/40", style = MaterialTheme.typography.titleMedium)
        Text("Три метки в каждой записи бесплатны. PRO: до 40 меток и CSV. Существующие метки доступны для чтения и изменения даже без активного PRO.", style = MaterialTheme.typography.bodySmall)
        OutlinedButton(
            { addMarker(clip, onAddMarker, ui, editState) },
            Modifier.fillMaxWidth(),
            enabled = enabled && !clip.trashed && ui.ready && ui.id == clip.id && clip.markers.size < 40
        ) { Text("Метка на ${clock(ui.position)}") }
        // Markers are sorted for display only. The clip's own list keeps its order.
        clip.markers.sortedBy { it.offsetMs }.forEach { marker ->
            Column(Modifier.fillMaxWidth().background(Color(0xFF393049)).padding(10.dp)) {
                // Seeking is enabled only when the loaded clip is this one, so that the offset is
                // not applied to a different clip.
                TextButton({ player.seek(marker.offsetMs) }, enabled = enabled && ui.ready && ui.id == clip.id) {
                    Text("Перейти к ${clock(marker.offsetMs)}")
                }
                Text(marker.text)
                Row {
                    // Edit and delete only fill the shared state. The dialogs that read editState
                    // and deleteState do the change. Both are disabled for trashed clips.
                    TextButton({ editState.value = MarkerEdit(marker.id, marker.text) }, enabled = enabled && !clip.trashed) { Icon(Icons.Outlined.Edit, null); Text("Изменить") }
                    TextButton({ deleteState.value = MarkerDelete(marker) }, enabled = enabled && !clip.trashed) { Icon(Icons.Outlined.Delete, null); Text("Удалить") }
                }
            }
        }
        // Export needs at least one marker, and it does not depend on the player.
        OutlinedButton(onExportMarkers, Modifier.fillMaxWidth(), enabled = enabled && clip.markers.isNotEmpty()) { Icon(Icons.Outlined.FileDownload, null); Text("Экспорт меток CSV") }
        HorizontalDivider()
        Button(onDone, Modifier.fillMaxWidth(), enabled = enabled) { Text("Готово") }
        OutlinedButton(onShare, Modifier.fillMaxWidth(), enabled = enabled) { Icon(Icons.Outlined.Share, null); Text("Поделиться внешней копией") }
        Text("Внешняя копия не меняется вместе с библиотекой. Вы сами выбираете место или приложение получателя.", style = MaterialTheme.typography.bodySmall)
    }
}
