/*
 * Immutable snapshot of recording settings and the clip list, which defaults to empty.
 */
package store.tastyplay.voicevault

data class VaultData(
    val config: RecordConfig = RecordConfig(),
    val clips: List<Clip> = emptyList(),
)
