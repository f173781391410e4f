/*
 * Keeps the clip library on disk: the audio files plus one JSON index, which load reads whole and
 * write rewrites whole. Every change goes through mutate as load, transform, check and save.
 * Recording, import and demo creation put the audio file in place first and add the entry after,
 * so a failure between the two leaves a file for recoverFinished or the cleanup paths. The lock is
 * a JVM monitor, so the nested synchronized calls (erase into mutate, commit into mutate) re-enter
 * it.
 */
package store.tastyplay.voicevault

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * The library: one JSON file, library.json, beside the audio files named by Clip.fileName, all in
 * directory. Every read and write goes through one lock shared by all instances in the process.
 */
class VaultStore(private val context: Context) {
    val directory: File = File(context.filesDir, "vault").apply { mkdirs() }
    private val library = File(directory, "library.json")

    /**
     * Each parsing stage turns any failure into an IllegalArgumentException through valid. checked
     * then applies the same limits that write enforces, so a library already past them is refused
     * on read as well.
     */
    fun load(): VaultData = synchronized(lock) {
        if (!library.exists()) return VaultData()
        val j = valid("Файл библиотеки повреждён или не читается") { JSONObject(library.readText()) }
        val config = valid("Настройки записи в библиотеке повреждены") { configFrom(j.getJSONObject("config")) }
        val clips = valid("Запись в библиотеке повреждена") {
            val source = j.getJSONArray("clips")
            (0 until source.length()).map { clipFrom(source.getJSONObject(it)) }
        }
        checked(VaultData(config, clips))
    }

    /**
     * The transform sees freshly loaded data, and its result is validated before saving. An
     * exception from either leaves library.json as it was.
     */
    fun mutate(transform: (VaultData) -> VaultData): VaultData = synchronized(lock) { write(transform(load())) }

    /**
     * Refuses when the entry count has reached MAX_ENTRIES, when stored bytes plus one MAX_AUDIO
     * reservation would pass MAX_TOTAL, or when free space is not above MAX_AUDIO. With 64 MB and
     * 256 MB, as the messages state, a 200 MB library is refused because 200 + 64 > 256.
     */
    fun capacity(): Unit = synchronized(lock) {
        val clips = load().clips
        check(clips.size < MAX_ENTRIES) { "В библиотеке уже $MAX_ENTRIES файлов вместе с корзиной; удалите ненужные навсегда" }
        check(clips.sumOf { it.bytes } + MAX_AUDIO <= MAX_TOTAL) { "Библиотека почти заполнена: перед записью или импортом резервируется 64 МБ, а всего можно 256 МБ" }
        check(directory.usableSpace > MAX_AUDIO) { "На устройстве меньше 64 МБ свободного места для нового файла" }
    }

    fun file(clip: Clip) = File(directory, clip.fileName)

    /**
     * The entry is removed and the library saved before the audio file is deleted, so a failed
     * save keeps both. stored is set only when the transform finds the id.
     */
    fun erase(clip: Clip): VaultData = synchronized(lock) {
        var stored: Clip? = null
        val data = mutate { d ->
            stored = d.clips.firstOrNull { it.id == clip.id } ?: throw IllegalArgumentException("Запись уже удалена")
            d.copy(clips = d.clips.filterNot { it.id == clip.id })
        }
        stored?.let { file(it).delete() }
        data
    }

    /**
     * Runs outside the lock. The size check before the copy and the byte count after it both
     * compare with clip.bytes, so a changed file or a short copy is reported. "wt" opens the
     * target truncated.
     */
    fun export(clip: Clip, uri: Uri) {
        val source = file(clip)
        require(source.isFile && source.length() == clip.bytes) { "Аудиофайл изменён или отсутствует" }
        val copied = context.contentResolver.openOutputStream(uri, "wt")?.use { out -> source.inputStream().use { it.copyTo(out) } }
            ?: error("Не удалось открыть выбранное место")
        require(copied == clip.bytes) { "Копия сохранена не полностью" }
    }

    /**
     * Returns the raw file without parsing, so it still works when load refuses a damaged library.
     */
    fun recoveryBytes(): ByteArray = synchronized(lock) {
        check(library.isFile) { "Файла библиотеки нет" }
        library.readBytes()
    }

    /**
     * Adopts <id>.m4a files that have no entry. Each one gets a dated title from its modification
     * time and the configured category, and goes through clipJson and clipFrom, so a file failing
     * validation is dropped. Files without a readable duration are skipped. Names like
     * <id>.pending.m4a do not match finished, so staging files are left alone.
     */
    fun recoverFinished(): VaultData = synchronized(lock) {
        val data = load()
        val ids = data.clips.map { it.id }.toSet()
        // A finished <id>.m4a without an entry: the service's commit renamed it but never saved the library.
        val found = directory.listFiles().orEmpty().filter { finished.matches(it.name) && it.name.removeSuffix(".m4a") !in ids }.mapNotNull { f ->
            val duration = duration { setDataSource(f.path) } ?: return@mapNotNull null
            val title = datedTitle(f.lastModified())
            runCatching {
                clipFrom(clipJson(Clip(f.name.removeSuffix(".m4a"), title, data.config.category, fileName = f.name, mime = "audio/mp4",
                    duration = duration, bytes = f.length(), createdAt = f.lastModified())))
            }.getOrNull()
        }
        // Found files that the library's limits refuse stay in the folder; the library still opens.
        if (found.isEmpty()) data else runCatching { write(data.copy(clips = data.clips + found)) }.getOrDefault(data)
    }

    /**
     * Counts staging files by name only. A directory that cannot be listed counts as 0.
     */
    fun unfinished(): Int = directory.list()?.count { it.endsWith(".pending.m4a") } ?: 0

    /**
     * The order is fixed: read the duration, rename to <id>.m4a, then save the entry. An
     * unreadable duration leaves the staging file in place. An existing target is refused, not
     * overwritten.
     */
    fun commit(id: String, staging: File, title: String, config: RecordConfig, startedAt: Long): Clip = synchronized(lock) {
        require(staging.isFile && staging.length() > 0) { "Файл записи пуст или не создан" }
        val duration = duration { setDataSource(staging.path) } ?: error("Длительность записи не читается; файл оставлен незавершённым")
        val target = File(directory, "$id.m4a")
        check(!target.exists() && staging.renameTo(target)) { "Не удалось завершить файл записи" }
        // If the entry can't be saved, the finished file stays for recoverFinished.
        val clip = Clip(id, title, config.category, fileName = target.name, mime = "audio/mp4", duration = duration, bytes = target.length(), createdAt = startedAt)
        mutate { it.copy(clips = it.clips + clip) }
        clip
    }

    /**
     * Does the cheap checks first (MIME, extension from the display name, reported size,
     * duration), then capacity, then a copy to <id>.import with its own size limit, then the
     * rename and save under the lock. Any exception from the copy on deletes both the temp and the
     * target file.
     */
    fun addImport(uri: Uri): Clip {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri).orEmpty()
        require(mime.startsWith("audio/") && mime.length < 80) { "Выбранный файл не является аудиофайлом" }
        var name = ""
        // -1 stands for an unknown size. It passes both size checks below, leaving the running
        // count during the copy as the limit.
        var size = -1L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !c.isNull(it) }?.let { name = c.getString(it) }
                c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }?.let { size = c.getLong(it) }
            }
        }
        // A name with no dot, or no name at all, gives an empty extension, which the next check
        // refuses. "Шум моря.MP3" gives mp3.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        require(ext in extensions) { "Формат не поддерживается: нужен файл ${extensions.joinToString()}" }
        require(size != 0L) { "Файл пуст" }
        require(size <= MAX_AUDIO) { "Файл больше 64 МБ" }
        val duration = duration { setDataSource(context, uri) } ?: throw IllegalArgumentException("Длительность файла не читается: файл повреждён или формат не поддерживается")
        capacity()
        val id = UUID.randomUUID().toString()
        val temp = File(directory, "$id.import")
        val target = File(directory, "$id.$ext")
        try {
            var copied = 0L
            (resolver.openInputStream(uri) ?: error("Не удалось открыть выбранный файл")).use { input ->
                temp.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        copied += n
                        // Checked as bytes arrive, because the reported size may be missing or
                        // wrong.
                        require(copied <= MAX_AUDIO) { "Файл больше 64 МБ" }
                        out.write(buffer, 0, n)
                    }
                }
            }
            require(copied > 0) { "Файл пуст" }
            // "Шум моря.mp3" becomes the title "Шум моря". A name such as ".mp3" leaves nothing
            // and falls back to the default.
            val title = name.substringBeforeLast('.').trim().take(80).ifBlank { "Импортированный файл" }
            val clip = Clip(id, title, fileName = target.name, mime = mime, duration = duration, bytes = copied)
            synchronized(lock) {
                check(temp.renameTo(target)) { "Не удалось сохранить файл" }
                mutate { it.copy(clips = it.clips + clip) }
            }
            return clip
        } catch (e: Exception) {
            temp.delete(); target.delete(); throw e
        }
    }

    /**
     * Writes two tones, at 440 and 660 Hz, and adds both entries in one save. On failure, every
     * file written so far is deleted.
     */
    fun demos(): List<Clip> {
        capacity()
        val written = mutableListOf<File>()
        try {
            val clips = listOf(440, 660).map { hz ->
                val id = UUID.randomUUID().toString()
                val f = File(directory, "$id.wav").also(written::add)
                val duration = tone(f, hz)
                Clip(id, "Демо: тон $hz Гц", "Другое", fileName = f.name, mime = "audio/wav", duration = duration, bytes = f.length(), demo = true)
            }
            mutate { it.copy(clips = it.clips + clips) }
            return clips
        } catch (e: Exception) {
            written.forEach(File::delete); throw e
        }
    }

    /**
     * Round-trips the config and each clip through their JSON forms so the parsers' own rules
     * apply, then checks the library-wide totals and that ids are unique.
     */
    private fun checked(d: VaultData): VaultData {
        valid("Настройки записи не прошли проверку") { configFrom(configJson(d.config)) }
        d.clips.forEach { c -> valid("Запись «${c.title.take(40)}» не прошла проверку") { clipFrom(clipJson(c)) } }
        require(d.clips.size <= MAX_ENTRIES) { "Не больше $MAX_ENTRIES файлов вместе с корзиной" }
        require(d.clips.sumOf { it.markers.size } <= MAX_MARKERS_TOTAL) { "В библиотеке не может быть больше $MAX_MARKERS_TOTAL меток" }
        require(d.clips.sumOf { it.bytes } <= MAX_TOTAL) { "Общий объём библиотеки не может быть больше 256 МБ" }
        require(d.clips.map { it.id }.toSet().size == d.clips.size) { "Повторяющийся идентификатор записи" }
        return d
    }

    // Written whole to a temp file in the same folder, then renamed over: a failed write leaves the old file.
    private fun write(d: VaultData): VaultData {
        checked(d)
        val text = JSONObject().put("config", configJson(d.config)).put("clips", JSONArray().apply { d.clips.forEach { put(clipJson(it)) } }).toString()
        val temp = File(directory, "library.json.tmp")
        // The fsync runs before the rename, so the new bytes are on disk when they replace the old
        // file. An exception and a refused rename both count as failure.
        val saved = runCatching { FileOutputStream(temp).use { it.write(text.toByteArray()); it.fd.sync() }; temp.renameTo(library) }.getOrDefault(false)
        if (!saved) { temp.delete(); error("Не удалось сохранить библиотеку; прежний файл не изменён") }
        return d
    }

    // Mono 16-bit PCM WAV, 16 kHz, 3 s, with 50 ms fades; returns the duration in ms.
    private fun tone(file: File, hz: Int): Long {
        val rate = 16_000
        val n = rate * 3
        val fade = rate / 20.0
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Header: RIFF size 36 + data bytes, a 16-byte fmt chunk, PCM format 1, one channel, byte
        // rate rate * 2, block align 2, 16 bits. For 48000 samples the data is 96000 bytes and the
        // file is 96044 bytes.
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        // Each sample is the sine at 0.4 of full scale times an envelope that rises over the first
        // 800 samples and falls over the last 800. At i = 400 the envelope is 0.5.
        for (i in 0 until n) b.putShort((sin(2 * PI * hz * i / rate) * 0.4 * 32767 * minOf(1.0, i / fade, (n - 1 - i) / fade)).toInt().toShort())
        file.writeBytes(b.array())
        // 48000 * 1000 / 16000 = 3000 ms.
        return n * 1000L / rate
    }

    /**
     * Null when the source cannot be read, when the key is missing or not a number, or when the
     * value falls outside 1 ms to 24 hours. release runs even after a failure, and a failure
     * inside release is ignored.
     */
    private fun duration(source: MediaMetadataRetriever.() -> Unit): Long? = runCatching {
        val retriever = MediaMetadataRetriever()
        try { retriever.source(); retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() }
        finally { runCatching { retriever.release() } }
    }.getOrNull()?.takeIf { it in 1..86_400_000 }

    // A Russian message from Models.kt is kept; any other fault gets the given one.
    private fun <T> valid(message: String, block: () -> T): T = try { block() } catch (e: Exception) {
        throw IllegalArgumentException(e.message?.takeIf { Regex("[А-Яа-яЁё]").containsMatchIn(it) } ?: message, e)
    }

    private companion object {
        /**
         * A companion value, so every VaultStore instance in the process shares it.
         */
        val lock = Any()
        /**
         * 36 characters of lowercase hex digits and dashes, the length of a UUID.randomUUID
         * string.
         */
        val finished = Regex("[a-f0-9-]{36}\\.m4a")
        val extensions = listOf("m4a", "wav", "mp3", "aac", "ogg", "flac", "opus")
    }
}
