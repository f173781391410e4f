/*
 * Recording settings that configJson writes and configFrom reads and validates.
 */
package store.tastyplay.voicevault

data class RecordConfig(
    val title: String = "",
    val category: String = "Мысли",
    val compact: Boolean = false,
    val limitMinutes: Int = 30
)
