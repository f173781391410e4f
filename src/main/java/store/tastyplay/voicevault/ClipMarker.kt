/*
 * A text note at offsetMs within a clip, random UUID id.
 */
package store.tastyplay.voicevault

import java.util.UUID

data class ClipMarker(
    val id: String = UUID.randomUUID().toString(),
    val offsetMs: Long,
    val text: String,
)
