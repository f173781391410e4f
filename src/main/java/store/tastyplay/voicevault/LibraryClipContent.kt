/*
 * Renders one library clip as a card: a header with title, metadata and a favorite star, optional
 * demo and note lines, then a horizontally scrolling row of actions. The card holds no state of
 * its own; every action passes the clip back to the caller through a callback. The single enabled
 * flag gates every button. The action row switches on clip.trashed, so live clips and trashed
 * clips get different buttons.
 */
package store.tastyplay.voicevault

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The ColumnScope receiver means this can only be called from inside a Column's content.
 */
@Composable
fun ColumnScope.LibraryClipContent(
    clip: Clip,
    onFavorite: (Clip) -> Unit,
    enabled: Boolean,
    onPlay: (Clip) -> Unit,
    onOpen: (Clip) -> Unit,
    onEdit: (Clip) -> Unit,
    onTrash: (Clip) -> Unit,
    onErase: (Clip) -> Unit
) {
            Column(Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f gives this column all the row width left over after the favorite
                    // button, so long titles wrap instead of pushing the star off the card.
                    Column(
                        Modifier.weight(1f)
                    ) {
                        Text(clip.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        // Joins category, duration and size with middle dots; duration and size go
                        // through clock and size, and the date line below goes through date.
                        Text(
                            "${clip.category} · ${clock(clip.duration)} · ${size(clip.bytes)}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(date(clip.createdAt), style = MaterialTheme.typography.labelSmall)
                    }
                    // A trashed clip cannot be favorited even when enabled is true; the star is
                    // filled when the clip is a favorite.
                    IconButton(onClick = { onFavorite(clip) }, enabled = enabled && !clip.trashed) {
                        Text(if (clip.favorite) "★" else "☆", fontWeight = FontWeight.Bold)
                    }
                }
                // Demo clips get a lavender label saying they are synthetic examples, not
                // microphone recordings.
                if (clip.demo) Text(
                    "Синтетический пример · не запись микрофона",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = Lavender
                )
                // Empty or whitespace-only notes show nothing. Longer notes are cut to 160
                // characters with no ellipsis, so a 300-character note shows only its first 160.
                if (clip.note.isNotBlank()) Text(
                    clip.note.take(160),
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall
                )
                // Horizontal scrolling keeps all four live-clip buttons reachable on narrow
                // screens instead of squeezing or clipping them.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top
                ) {
                    if (!clip.trashed) {
                        TextButton(onClick = { onPlay(clip) }, enabled = enabled) { Text("Слушать") }
                        TextButton(onClick = { onOpen(clip) }, enabled = enabled) { Text("Открыть") }
                        TextButton(onClick = { onEdit(clip) }, enabled = enabled) { Text("Правка") }
                        TextButton(onClick = { onTrash(clip) }, enabled = enabled) { Text("Корзина") }
                    } else {
                        // In the trash, onTrash restores the clip
                        TextButton(onClick = { onTrash(clip) }, enabled = enabled) { Text("Вернуть") }
                        TextButton(onClick = { onOpen(clip) }, enabled = enabled) { Text("Открыть") }
                        // Permanent erase is offered only here, for trashed clips, and its rose
                        // label sets it apart from the other actions.
                        TextButton(
                            onClick = { onErase(clip) },
                            enabled = enabled
                        ) { Text("Удалить", color = Rose) }
                    }
                }
            }
}
