/*
 * Renders the library tab as one lazy list: a search field, category chips, import and ZIP
 * buttons, then one card for each clip that passes both filters. The filtered list is worked out
 * again from clips, query and category on every recomposition. Only the search text, the chosen
 * category and a pending collection live here. Every clip action is passed up through the
 * callbacks.
 */
package store.tastyplay.voicevault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The library: search over title and note, a category filter, import, the ZIP of what the filter
 * shows (trashed clips left out), and a card for every clip that matches.
 */
@Composable
fun LibraryScreen(
    clips: List<Clip>,
    enabled: Boolean,
    onImport: () -> Unit,
    onPlay: (Clip) -> Unit,
    onOpen: (Clip) -> Unit,
    onFavorite: (Clip) -> Unit,
    onTrash: (Clip) -> Unit,
    onEdit: (Clip) -> Unit,
    onErase: (Clip) -> Unit,
    onCollection: (List<Clip>) -> Unit,
) {
    val query = remember { mutableStateOf("") }
    // 0 is "Все категории", n is Categories[n - 1].
    val category = remember { mutableIntStateOf(0) }
    // A non-empty list here is what opens the confirmation dialog; it holds the clips as they were
    // when the button was pressed.
    val collection = remember { mutableStateOf<List<Clip>>(emptyList()) }
    // A clip passes when its category matches (index 0 lets every category through) and the query
    // occurs in its title or note, ignoring case. An empty query is contained in every string, so
    // it hides nothing. With category 2, only clips whose category equals Categories[1] remain.
    val shown = clips.filter {
        (category.intValue == 0 || it.category == Categories[category.intValue - 1]) &&
            (it.title.contains(query.value, true) || it.note.contains(query.value, true))
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { OutlinedTextField(query.value, { setText(query, it) }, Modifier.fillMaxWidth(), placeholder = ComposableSingletons.searchPlaceholder, singleLine = true) }
        item {
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(category.intValue == 0, { setIndex(category, 0) }, ComposableSingletons.allCategoriesLabel)
                Categories.forEachIndexed { index, name -> FilterChip(category.intValue == index + 1, { setIndex(category, index + 1) }, { Text(name) }) }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onImport, enabled = enabled, content = ComposableSingletons.importButton)
                // Disabled when every shown clip is trashed, so the dialog never opens on an empty
                // list. The list taken is a snapshot and does not follow later filter changes.
                OutlinedButton({ setClips(collection, shown.filterNot { it.trashed }) }, enabled = enabled && shown.any { !it.trashed }) { Text("Подборка ZIP") }
            }
        }
        // Keyed by id, so each card keeps its own state when filtering or trashing shifts
        // positions.
        items(shown, key = { it.id }) { clip -> Card { LibraryClipContent(clip, onFavorite, enabled, onPlay, onOpen, onEdit, onTrash, onErase) } }
    }
    // Confirm hands the snapshot to onCollection and then clears it. Every other way out only
    // clears it and calls nothing.
    if (collection.value.isNotEmpty()) AlertDialog(
        onDismissRequest = { setClips(collection, emptyList()) },
        confirmButton = { TextButton({ onCollection(collection.value); setClips(collection, emptyList()) }, content = ComposableSingletons.pickPlaceButton) },
        dismissButton = { TextButton({ setClips(collection, emptyList()) }, content = ComposableSingletons.cancelPickButton) },
        title = ComposableSingletons.saveCollectionQuestion,
        text = { Text("Записей в подборке: ${collection.value.size}") },
    )
}
