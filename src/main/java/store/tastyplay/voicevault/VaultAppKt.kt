package store.tastyplay.voicevault

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private val Bg = Color(0xFF18152A)

@Composable
private fun VaultAppContent(
    controller: VaultController,
    player: ClipPlayer,
    enabled: Boolean,
    onPick: (Clip) -> Unit,
    onEdit: (Clip) -> Unit,
    extra: @Composable () -> Unit,
    onRemove: (Clip) -> Unit,
    playing: Boolean,
    uiState: State<*>,
    isLoading: Boolean,
    onShare: () -> Unit,
    onExport: () -> Unit,
    onFilter: (Clip) -> Unit,
    onClose: () -> Unit,
    onReset: () -> Unit,
    selectedIndex: MutableIntState,
    selectedIdState: MutableState<String>,
    editingState: MutableState<Clip?>,
    deletingState: MutableState<Clip?>
) {
    Surface(modifier = Modifier.fillMaxSize(), color = Bg) { mainContent(controller, playing, uiState, isLoading, onShare, enabled, player, onExport, onFilter, onClose, onReset, selectedIndex, selectedIdState, editingState, deletingState) }
    // A selected id with no matching clip in controller.data.clips, for example after that clip is
    // deleted, shows no dialog instead of failing.
    controller.data.clips.firstOrNull { it.id == selectedId(selectedIdState) }?.let { clip ->
        val onPlayClick = remember(player) { fun() = playSelected(player, selectedIdState) }
        val onPickClick = remember(onPick, clip) { fun() = onPick(clip) }
        val onEditClick = remember(onEdit, clip) { fun() = onEdit(clip) }
        val onEditVaultClick = remember(clip) { fun() = startEditing(clip, editingState) }
        val onDeleteClick = remember(controller, clip) { fun() = deleteClip(controller, clip) }
        // Hands the Boolean result of update back to ClipDialog and closes nothing here, unlike
        // saveVaultEdit below.
        val onSaveVaultEdit = remember(controller) { fun(updated: Clip): Boolean = controller.update(updated) }
        val onRemoveClick = remember(onRemove, clip) { fun() = onRemove(clip) }
        ClipDialog(clip, player, enabled, onPlayClick, onPickClick, onEditClick, onEditVaultClick, onDeleteClick, onSaveVaultEdit, extra, onRemoveClick)
    }
    if (editingClip(editingState) != null) {
        // checkNotNull holds because this read repeats the null check above within the same
        // composition.
        val clip = checkNotNull(editingClip(editingState)); val closeEditor = remember { fun() = setEditingClip(editingState, null) }
        // The editor closes only when update leaves controller.error null. On failure it stays
        // open with the edited values.
        val saveVaultEdit = remember(controller) { fun(updated: Clip) { controller.update(updated); if (controller.error == null) setEditingClip(editingState, null) }}
        EditDialog(clip, closeEditor, saveVaultEdit)
    }
    if (deletingClip(deletingState) != null) {
        val closeDelete = remember { fun() = setDeletingClip(deletingState, null) }
        AlertDialog(
            onDismissRequest = closeDelete,
            confirmButton = { DeleteConfirmButton(player, controller, enabled, deletingState) },
            dismissButton = { val cancelDelete = remember { fun() = setDeletingClip(deletingState, null) }; TextButton(onClick = cancelDelete) { Text(dismissLabel()) } },
            title = { Text(deleteDialogTitle()) },
            text = { val clip = checkNotNull(deletingClip(deletingState)); Text("«${clip.title}» будет удалён из приложения вместе с аудиофайлом. Восстановить из корзины уже нельзя. Сначала сохраните внешнюю копию, если она нужна.") }
        )
    }
}
