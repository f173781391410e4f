package store.tastyplay.voicevault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun EditDialog(clip: Clip, onDismiss: () -> Unit, onSave: (Clip) -> Unit) {
    // Drafts are keyed on clip.id, so they survive recomposition but reset when another clip is
    // shown; a changed clip with the same id keeps the old draft.
    val title = remember(clip.id) { mutableStateOf(clip.title) }
    val note = remember(clip.id) { mutableStateOf(clip.note) }
    val category = remember(clip.id) { mutableStateOf(clip.category) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Правка аудио") },
        confirmButton = {
            val save = remember(onSave, clip, title, category, note) {
                {
                    // Only the title is trimmed; the note is saved as typed. copy() keeps every
                    // other field of the clip, including its id.
                    onSave(clip.copy(title = title.value.trim(), category = category.value, note = note.value))
                }
            }
            TextButton(onClick = save, enabled = title.value.isNotBlank(), content = { Text("Сохранить") })
        },
        dismissButton = { TextButton(onClick = onDismiss, content = { Text("Отмена") }) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 340.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Input longer than 80 characters is cut to its first 80, not rejected. Save stays
                // disabled while the title is blank.
                val updateTitle = remember(title) { { value: String -> title.value = value.take(80) } }
                OutlinedTextField(
                    value = title.value,
                    onValueChange = updateTitle,
                    singleLine = true,
                    label = { Text("Название") },
                )
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (cat in categories) {
                        // If clip.category is not in categories, no chip shows as selected, and
                        // saving keeps that category.
                        val selected = category.value == cat
                        val select = remember(category, cat) {
                            { category.value = cat }
                        }
                        FilterChip(
                            selected = selected,
                            onClick = select,
                            label = { Text(cat) },
                        )
                    }
                }
                // The same 2000 limit is shown in the counter in the label below.
                val updateNote = remember(note) { { value: String -> note.value = value.take(2000) } }
                OutlinedTextField(
                    value = note.value,
                    onValueChange = updateNote,
                    minLines = 3,
                    maxLines = 5,
                    label = { Text("Заметка · ${note.value.length}/2000") },
                )
                Text(
                    "Аудио при редактировании названия и заметки не меняется.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
