/*
 * Immutable snapshot of the recording screen, published through RecordBus.state; the defaults
 * describe an inactive recording.
 */
package store.tastyplay.voicevault

data class RecordingUi(
    val active: Boolean = false,
    val paused: Boolean = false,
    val elapsed: Long = 0,
    val level: Float = 0f,
    val title: String = "",
    val message: String = "Микрофон выключен",
    val error: String? = null,
    val token: Long = 0
)
