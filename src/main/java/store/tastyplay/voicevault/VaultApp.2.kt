package store.tastyplay.voicevault

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun openClip(player: ClipPlayer, playing: MutableState<String?>, clip: Clip) {
    // The id is set before opening, so it stays set even if open throws.
    playing.value = clip.id
    player.open(clip, true)
}

private fun openClipPaused(player: ClipPlayer, playing: MutableState<String?>, clip: Clip) {
    playing.value = clip.id
    player.open(clip, false)
}

private fun selectTab(index: Int, tab: MutableIntState) {
    tab.intValue = index
}

private fun stopPlayback(player: ClipPlayer, playing: MutableState<String?>) {
    playing.value = null
    player.stop()
}

private fun toggleFavorite(controller: VaultController, clip: Clip) {
    controller.update(clip.copy(favorite = !clip.favorite))
}

// Deselects the clip only when the erase went through without an error.
private fun eraseClip(player: ClipPlayer, controller: VaultController, clip: MutableState<Clip?>) {
    // Requires a selected clip; with none the !! throws, so the button must be enabled only while
    // one is selected.
    val current = clip.value!!
    // Playback stops before the erase, so the player is not left on a clip being removed.
    player.stop()
    controller.erase(current)
    if (controller.error == null) clip.value = null
}

private fun selectClip(c: Clip, clip: MutableState<Clip?>) {
    clip.value = c
}

@Composable
private fun eraseButton(
    player: ClipPlayer,
    controller: VaultController,
    enabled: Boolean,
    clip: MutableState<Clip?>,
) {
    TextButton(
        onClick = { eraseClip(player, controller, clip) },
        enabled = enabled,
    ) { Text("Erase") }
}
