/*
 * Immutable record of one stored audio clip; unless given, each instance gets a random UUID id and
 * the current time as createdAt.
 */
package store.tastyplay.voicevault

import java.util.UUID

data class Clip(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val category: String = "Другое",
    val note: String = "",
    val fileName: String,
    val mime: String,
    val duration: Long,
    val bytes: Long,
    val createdAt: Long = System.currentTimeMillis(),
    val favorite: Boolean = false,
    val trashed: Boolean = false,
    val demo: Boolean = false,
    val markers: List<ClipMarker> = emptyList(),
)
