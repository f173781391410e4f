/*
 * Keeps the vault contents, error text, a blocked flag and a notice as Compose state, and replaces
 * data only with what the store returns. Construction runs refresh. If loading fails, blocked
 * stays set and config and update are refused, though erase still calls the store.
 */
package store.tastyplay.voicevault

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class VaultController(val store: VaultStore) {
    var data by mutableStateOf(VaultData()); private set
    var error by mutableStateOf<String?>(null); private set
    var blocked by mutableStateOf(false); private set
    var notice by mutableStateOf<String?>(null)

    init { refresh() }

    fun refresh() {
        // A later successful refresh clears blocked, so edits resume after a failed load.
        try { data = store.recoverFinished(); blocked = false; error = null }
        catch (e: Exception) { blocked = true; error = "Библиотека не открыта: ${e.message ?: "Ошибка чтения"}" }
    }

    fun config(c: RecordConfig) { change { it.copy(config = c) } }
    fun update(c: Clip) = change { d -> d.copy(clips = d.clips.map { if (it.id == c.id) c else it }) }

    /**
     * Returns false when blocked or when the store throws, and data is then left unchanged.
     */
    private fun change(transform: (VaultData) -> VaultData): Boolean {
        if (blocked) return false
        return try { data = store.mutate(transform); error = null; true }
        catch (e: Exception) { error = e.message ?: "Не удалось сохранить"; false }
    }

    fun erase(c: Clip) {
        try { data = store.erase(c); notice = "Файл удалён навсегда"; error = null }
        catch (e: Exception) { error = e.message ?: "Не удалось удалить" }
    }

    fun failure(e: Throwable) { error = e.message ?: "Ошибка операции" }
}
