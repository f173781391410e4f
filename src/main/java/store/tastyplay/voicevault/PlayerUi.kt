/*
 * Immutable snapshot of playback; by default it has no clip id, is not playing and has zero
 * position and duration.
 */
package store.tastyplay.voicevault

data class PlayerUi(
    val id: String? = null,
    val playing: Boolean = false,
    val ready: Boolean = false,
    val position: Long = 0,
    val duration: Long = 0,
    val error: String? = null
)
