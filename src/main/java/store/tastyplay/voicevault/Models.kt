/*
 * Converts recording settings and clips, with their time markers, to and from org.json objects.
 * The writers put every field; the readers fetch each field with a typed getter, which throws when
 * a key is missing or has the wrong type. They then check the values with require, which throws
 * IllegalArgumentException on any rejected value. The limits the readers check are kept as
 * constants here.
 */
package store.tastyplay.voicevault

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

const val FREE_MARKERS_PER_CLIP = 3
const val MAX_AUDIO = 64L * 1024 * 1024
const val MAX_ENTRIES = 200
const val MAX_MARKERS_PER_CLIP = 40
const val MAX_MARKERS_TOTAL = 1000
const val MAX_TOTAL = 256L * 1024 * 1024

/**
 * configFrom and clipFrom reject any category that is not exactly one of these strings.
 */
val Categories = listOf("Мысли", "Лекции", "Встречи", "Другое")

fun configJson(c: RecordConfig) = JSONObject()
    .put("title", c.title)
    .put("category", c.category)
    .put("compact", c.compact)
    .put("limitMinutes", c.limitMinutes)

fun configFrom(j: JSONObject): RecordConfig {
    val config = RecordConfig(
        title = j.getString("title"),
        category = j.getString("category"),
        compact = j.getBoolean("compact"),
        limitMinutes = j.getInt("limitMinutes")
    )
    // An empty title passes here, unlike in clipFrom. limitMinutes must be one of six fixed
    // values, so 45 is rejected.
    require(
        config.title.length <= 80 && config.category in Categories &&
            config.limitMinutes in listOf(0, 5, 15, 30, 60, 120)
    )
    return config
}

fun clipJson(c: Clip): JSONObject {
    val savedMarkers = JSONArray()
    c.markers.forEach { marker ->
        savedMarkers.put(
            JSONObject()
                .put("id", marker.id)
                .put("offsetMs", marker.offsetMs)
                .put("text", marker.text)
        )
    }
    return JSONObject()
        .put("id", c.id)
        .put("title", c.title)
        .put("category", c.category)
        .put("note", c.note)
        .put("fileName", c.fileName)
        .put("mime", c.mime)
        .put("duration", c.duration)
        .put("bytes", c.bytes)
        .put("createdAt", c.createdAt)
        .put("favorite", c.favorite)
        .put("trashed", c.trashed)
        .put("demo", c.demo)
        .put("markers", savedMarkers)
}

fun clipFrom(j: JSONObject): Clip {
    // A missing markers key gives an empty list, but every other key is required.
    val source = if (j.has("markers")) j.getJSONArray("markers") else JSONArray()
    // The count is checked before any element is parsed, so an oversized array fails early.
    require(source.length() <= MAX_MARKERS_PER_CLIP) { "В записи не может быть больше 40 меток" }
    val markers = (0 until source.length()).map {
        val marker = source.getJSONObject(it)
        ClipMarker(
            marker.getString("id"),
            marker.getLong("offsetMs"),
            marker.getString("text")
        )
    }
    val loaded = Clip(
        id = j.getString("id"),
        title = j.getString("title"),
        category = j.getString("category"),
        note = j.getString("note"),
        fileName = j.getString("fileName"),
        mime = j.getString("mime"),
        duration = j.getLong("duration"),
        bytes = j.getLong("bytes"),
        createdAt = j.getLong("createdAt"),
        favorite = j.getBoolean("favorite"),
        trashed = j.getBoolean("trashed"),
        demo = j.getBoolean("demo"),
        markers = markers
    )
    // Only ids in canonical UUID form survive the round trip unchanged
    require(
        UUID.fromString(loaded.id).toString() == loaded.id && loaded.title.isNotBlank() &&
            loaded.title.length <= 80 && loaded.note.length <= 2_000 && loaded.category in Categories
    )
    // The name must be 36 lowercase hex or hyphen characters plus a known audio extension, and it
    // must start with the clip id, for example the id followed by ".m4a".
    require(
        Regex("[a-f0-9-]{36}\\.(m4a|wav|mp3|aac|ogg|flac|opus)").matches(loaded.fileName) &&
            loaded.fileName.startsWith("${loaded.id}.")
    )
    // bytes must be in 1..MAX_AUDIO (64 MiB), and duration must be between 1 ms and 24 hours in
    // milliseconds.
    require(
        loaded.mime.startsWith("audio/") && loaded.mime.length < 80 && loaded.bytes in 1..MAX_AUDIO &&
            loaded.duration in 1..86_400_000 && loaded.createdAt > 0
    )
    // A duplicate marker id makes the set smaller than the list, so the clip is rejected.
    require(markers.map(ClipMarker::id).toSet().size == markers.size)
    // The offset range is inclusive, so a marker exactly at duration is valid. A malformed id
    // makes UUID.fromString throw before the require message is used.
    require(
        markers.all { marker ->
            UUID.fromString(marker.id).toString() == marker.id && marker.offsetMs in 0..loaded.duration &&
                marker.text.isNotBlank() && marker.text.length <= 240
        }
    ) { "Некорректная метка времени" }
    return loaded
}
