/*
 * Exports voice recordings: one clip's markers as a CSV written to a user-chosen URI, or a
 * selection of clips as an uncompressed ZIP holding the audio, recordings.csv, markers.csv and
 * README.txt. Every CSV value passes through cell and row, which quote it, join values with
 * semicolons and end the row with CRLF. The collection export rechecks the selection against a
 * fresh store load, builds the archive in the cache directory, copies it to the destination and
 * deletes the temporary file in every case.
 */
package store.tastyplay.voicevault

import android.content.Context
import android.net.Uri
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object VoiceExports {
    /**
     * Inner quotes are doubled, so a"b becomes "a""b"; the formula check skips leading whitespace,
     * so "  =1" also gets the apostrophe.
     */
    private fun cell(value: Any): String {
        val text = value.toString()
        // Formula-like text gets a leading apostrophe so spreadsheets don't evaluate it
        val guarded = if (text.trimStart().firstOrNull() in listOf('=', '+', '-', '@')) "'$text" else text
        return "\"${guarded.replace("\"", "\"\"")}\""
    }

    private fun row(vararg values: Any) = values.joinToString(";") { cell(it) } + "\r\n"
    /**
     * Worked example: 3723004 ms gives sec 3723, so 01:02:03.004; hours are not wrapped at 24, and
     * Locale.ROOT keeps the digits ASCII.
     */
    private fun time(ms: Long): String {
        val sec = ms / 1000
        return String.format(
            Locale.ROOT,
            "%02d:%02d:%02d.%03d",
            sec / 3600,
            sec / 60 % 60,
            sec % 60,
            ms % 1000,
        )
    }

    /**
     * Writes one row per marker, sorted by offset within each clip, with clips in list order; a
     * clip without markers adds no rows. The audio column uses the archive path from paths when
     * present, else the clip's file name.
     */
    private fun markerCsv(clips: List<Clip>, paths: Map<String, String> = emptyMap()) = buildString {
        append('\uFEFF')
        append(row("Аудиофайл", "Название записи", "Метка времени", "Миллисекунды", "Заметка", "Демонстрационный файл"))
        clips.forEach { clip ->
            clip.markers.sortedBy { it.offsetMs }.forEach { marker ->
                append(row(paths[clip.id] ?: clip.fileName, clip.title, time(marker.offsetMs), marker.offsetMs, marker.text, if (clip.demo) "Да" else "Нет"))
            }
        }
    }.toByteArray()

    fun exportMarkers(context: Context, clip: Clip, uri: Uri) {
        clipFrom(clipJson(clip))
        require(clip.markers.isNotEmpty()) { "Сначала добавьте хотя бы одну метку" }
        // Mode "wt" truncates existing content; a null stream from the resolver throws instead of
        // silently writing nothing.
        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(markerCsv(listOf(clip))) }
            ?: error("Не удалось открыть выбранное место")
    }

    fun exportCollection(context: Context, store: VaultStore, selected: List<Clip>, uri: Uri) {
        require(selected.isNotEmpty() && selected.size <= MAX_ENTRIES) { "Выберите непустую подборку" }
        // Rejects duplicate ids and trashed clips in the selection.
        require(selected.map { it.id }.toSet().size == selected.size && selected.none { it.trashed })
        // A clip removed, trashed or given a different file name since it was selected aborts the
        // export.
        val current = store.load().clips.associateBy { it.id }
        val clips = selected.map { item ->
            val stored = current[item.id] ?: error("Список записей изменился. Выберите подборку снова")
            require(!stored.trashed && stored.fileName == item.fileName)
            clipFrom(clipJson(stored))
        }
        val total = clips.sumOf { store.file(it).length() }
        require(total <= MAX_TOTAL) { "Подборка больше 256 МБ" }
        // The ZIP is stored uncompressed, so it is at least as large as the audio; 4 MiB of
        // headroom is required on top.
        require(context.cacheDir.usableSpace > total + 4 * 1024 * 1024) { "Недостаточно свободного места для подготовки ZIP" }
        val archive = File.createTempFile("voice-pro-export-", ".zip", context.cacheDir)
        try {
            // Example: the third clip titled "Мой/файл" with file x.m4a becomes
            // audio/003-Мой_файл.m4a; the index prefix keeps names unique when titles repeat, and
            // a blank title falls back to audio.
            val paths = clips.mapIndexed { index, clip ->
                clip.id to String.format(Locale.ROOT, "audio/%03d-%s.%s", index + 1, clip.title.replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").trim(' ', '.').take(60).ifBlank { "audio" }, clip.fileName.substringAfterLast('.'))
            }.toMap()
            ZipOutputStream(archive.outputStream().buffered()).use { zip ->
                zip.setLevel(Deflater.NO_COMPRESSION)
                val listing = buildString {
                    append('\uFEFF')
                    append(row("Аудиофайл", "Название", "Категория", "Дата UTC", "Длительность мс", "Размер байт", "Заметка", "Число меток", "Демо"))
                    clips.forEach { clip ->
                        val file = store.file(clip)
                        // Length is checked before and after copying, so a file that differs from
                        // the recorded size fails the export.
                        require(file.isFile && file.length() == clip.bytes) { "Аудиофайл изменён или отсутствует: ${clip.title}" }
                        zip.putNextEntry(ZipEntry(paths.getValue(clip.id)).apply { time = clip.createdAt })
                        require(file.inputStream().use { it.copyTo(zip) } == clip.bytes) { "Не удалось прочитать аудиофайл полностью" }
                        zip.closeEntry()
                        append(row(paths.getValue(clip.id), clip.title, clip.category, Instant.ofEpochMilli(clip.createdAt), clip.duration, clip.bytes, clip.note, clip.markers.size, if (clip.demo) "Да" else "Нет"))
                    }
                }
                zip.writeEntry("recordings.csv", listing.toByteArray())
                zip.writeEntry("markers.csv", markerCsv(clips, paths))
                zip.writeEntry(
                    "README.txt",
                    (
                        """
                        Голос рядом — экспорт подборки
                        Подготовлено: ${Instant.now()} UTC
                        Записей: ${clips.size}
                        audio/ — исходные аудиофайлы без перекодирования. recordings.csv — список записей; markers.csv — введённые вручную метки.
                        CSV: UTF-8 с BOM, разделитель — точка с запятой. Текст, похожий на формулу, защищён начальным апострофом.
                        Время метки отсчитывается от начала соответствующего аудио. Это не автоматическая расшифровка речи.
                        Демо-файлы являются синтетическими тонами и отмечены в CSV.
                        Оригиналы остаются в приложении. Архив предназначен для внешнего хранения и просмотра; восстановление библиотеки из ZIP не поддерживается.
                        """.trimIndent() + "\n"
                    ).toByteArray(),
                )
            }
            // Copying starts only after the ZIP stream is closed, so the archive is complete; the
            // copied count must equal the file length.
            context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                require(archive.inputStream().use { it.copyTo(output) } == archive.length()) { "ZIP сохранён не полностью" }
            } ?: error("Не удалось открыть выбранное место")
        } finally {
            // Runs on success and on any failure, so no temporary archive is left behind.
            archive.delete()
        }
    }

    /**
     * Unlike the audio entries, no time is assigned to these entries here.
     */
    private fun ZipOutputStream.writeEntry(name: String, bytes: ByteArray) {
        putNextEntry(ZipEntry(name)); write(bytes); closeEntry()
    }
}
