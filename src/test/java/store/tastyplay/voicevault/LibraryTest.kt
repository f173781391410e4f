/*
 * Tests the files tab against the real VaultStore: search, category filter, star and trash,
 * playback including a missing file, editing with a forced save failure, permanent erase, import,
 * refused imports and the ZIP collection. AudioProvider acts as a document provider, so addImport
 * reads MIME, name, size and bytes through ContentResolver as it would on a device. Picker
 * requests are answered through Robolectric's shadow activity.
 */
package store.tastyplay.voicevault

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Serves content://audio.test/<type>/<name> from app.cacheDir/<name>, as a document picker's provider would. */
private class AudioProvider : ContentProvider() {
    /**
     * The file is found by the Uri's last segment, which also serves as its display name.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * The MIME type is the first path segment, so each Uri carries its own type, including
     * non-audio ones.
     */
    override fun getType(uri: Uri) = uri.pathSegments[0]
    /**
     * Returns one row with the display name and the file's real length, so a 0-byte file reports
     * size 0.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Registers the provider under the authority that audio() uses to build its Uris.
     */
    @Before fun reset() { resetStatics(); Robolectric.setupContentProvider(AudioProvider::class.java, "audio.test") }

    private fun files() = ActivityScenario.launch(MainActivity::class.java).also { rule.onNodeWithText("Файлы").performClick() }
    private fun stored() = VaultStore(app).load().clips
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(5_000) { shown(text) }
    /**
     * Writes the bytes 0, 1, 2 … wrapping at 127 to -128, so copies can be compared byte for byte.
     * Type and name are encoded, so "audio/mpeg" stays a single path segment.
     */
    private fun audio(type: String, name: String, bytes: Int): Uri {
        File(app.cacheDir, name).writeBytes(ByteArray(bytes) { it.toByte() })
        return Uri.parse("content://audio.test/${Uri.encode(type)}/${Uri.encode(name)}")
    }
    /**
     * Answers the next picker request with RESULT_OK and the given Uri, and returns the request so
     * its action and extras can be checked.
     */
    private fun answer(scenario: ActivityScenario<MainActivity>, uri: Uri): Intent {
        lateinit var sent: Intent
        scenario.onActivity { val request = shadowOf(it).nextStartedActivityForResult; sent = request.intent
            shadowOf(it).receiveResult(sent, Activity.RESULT_OK, Intent().setData(uri)) }
        return sent
    }

    @Test fun listSearchesFiltersStarsAndTrashes() {
        // "Утро" is found only through its note, and "Лекция" through a lower-case part of its
        // title. Together they show that both fields are searched without regard to case.
        seedClip("Утро", "Мысли", note = "шум моря"); seedClip("Лекция", "Лекции")
        files()
        val search = rule.onNode(hasSetTextAction())
        search.performTextInput("моря")
        assertTrue(shown("Утро")); assertFalse(shown("Лекция"))
        search.performTextReplacement("лекц")
        assertTrue(shown("Лекция")); assertFalse(shown("Утро"))
        search.performTextReplacement("")
        rule.onNodeWithText("Лекции").performClick()
        assertTrue(shown("Лекция")); assertFalse(shown("Утро"))
        rule.onNodeWithText("Все категории").performClick()
        assertTrue(shown("Утро") && shown("Лекция"))
        rule.onNodeWithText("Лекции").performClick()
        // The star toggles between ☆ and ★, and the change must reach the stored clip.
        rule.onNodeWithText("☆").performClick()
        rule.onNodeWithText("★").assertExists()
        assertTrue(stored().single { it.title == "Лекция" }.favorite)
        rule.onNodeWithText("Корзина").performClick()
        // A trashed card offers restore and erase instead of playback.
        assertTrue(shown("Вернуть") && shown("Удалить")); assertFalse(shown("Слушать"))
        assertTrue(stored().single { it.title == "Лекция" }.trashed)
        rule.onNodeWithText("Вернуть").performClick()
        rule.onNodeWithText("Корзина").assertExists()
        assertFalse(stored().single { it.title == "Лекция" }.trashed)
    }

    @Test fun listenPlaysPausesAndShowsAMissingFile() {
        // The second clip's audio file is deleted after seeding, so playing it must report the
        // missing file.
        seedClip("Целая"); VaultStore(app).run { file(seedClip("Пропавшая")).delete() }
        files()
        rule.onAllNodesWithText("Слушать")[0].performClick()
        // Drains both the Compose clock and the main looper, so the player has started before
        // pause is pressed.
        rule.waitForIdle(); shadowOf(Looper.getMainLooper()).idle()
        rule.onNodeWithText("Пауза").performClick()
        rule.onNodeWithText("Пауза").assertDoesNotExist()
        rule.onNodeWithText("Закрыть").performClick()
        rule.onAllNodesWithText("Слушать")[1].performClick()
        rule.onNodeWithText("Файл не найден; сохраните внешние копии заранее").assertExists()
    }

    @Test fun editSavesToTheLibraryAndARefusedSaveKeepsTheDialog() {
        seedClip("Старое")
        files()
        rule.onNodeWithText("Правка").performClick()
        rule.onNode(hasSetTextAction() and hasText("Старое")).performTextReplacement("Новое")
        rule.onNode(hasSetTextAction() and hasText("Заметка", substring = true)).performTextInput("про встречу")
        // The category chip is matched inside the dialog, so the list's filter chip with the same
        // name is not clicked.
        rule.onNode(hasText("Встречи") and hasAnyAncestor(isDialog())).performClick()
        // A directory where the library's temp file goes makes the write fail.
        val blocker = File(VaultStore(app).directory, "library.json.tmp").apply { mkdir() }
        rule.onNodeWithText("Сохранить").performClick()
        // The failed save keeps the edit dialog open and shows write's error. The stored title
        // stays unchanged.
        rule.onNodeWithText("Правка аудио").assertExists()
        rule.onNodeWithText("Не удалось сохранить библиотеку; прежний файл не изменён").assertExists()
        assertEquals("Старое", stored().single().title)
        blocker.delete()
        // With the blocker gone, the same dialog saves and closes.
        rule.onNodeWithText("Сохранить").performClick()
        rule.onNodeWithText("Правка аудио").assertDoesNotExist()
        assertTrue(shown("Новое") && shown("про встречу"))
        stored().single().run { assertEquals(listOf("Новое", "про встречу", "Встречи"), listOf(title, note, category)) }
    }

    @Test fun eraseFromTheTrashRemovesEntryAndFile() {
        val clip = seedClip("Старьё", trashed = true)
        files()
        rule.onNodeWithText("Удалить").performClick()
        rule.onNodeWithText("Удалить файл навсегда?").assertExists()
        rule.onNodeWithText("Удалить навсегда").performClick()
        rule.onNodeWithText("Файл удалён навсегда").assertExists()
        assertFalse(shown("Старьё"))
        assertEquals(emptyList<Clip>(), stored())
        // Both the entry and the audio file must be gone.
        assertFalse(VaultStore(app).file(clip).exists())
    }

    @Test fun importAddsThePickedAudioFile() {
        val uri = audio("audio/mpeg", "Шум моря.mp3", 3000)
        // Registers a 5000 ms duration for this Uri, so the duration read in addImport succeeds
        // under Robolectric.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), METADATA_KEY_DURATION, "5000")
        val scenario = files()
        rule.onNodeWithText("Импорт").performClick()
        val picker = answer(scenario, uri)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // The import picker must accept any audio type.
        assertArrayEquals(arrayOf("audio/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        waitFor("Аудиофайл добавлен")
        assertTrue(shown("Шум моря"))
        val clip = stored().single()
        // The title drops the extension, the MIME comes from the provider, and the stored file is
        // named <id>.mp3.
        assertEquals(listOf("Шум моря", "audio/mpeg", "${clip.id}.mp3", "5000"), listOf(clip.title, clip.mime, clip.fileName, "${clip.duration}"))
        assertArrayEquals(File(app.cacheDir, "Шум моря.mp3").readBytes(), VaultStore(app).file(clip).readBytes())
    }

    @Test fun addImportRefusesBadFilesAndAddsNothing() {
        val store = VaultStore(app)
        // Each Uri fails a different check in addImport: the MIME, the extension, the reported
        // size of 0, and the duration, since no metadata is registered for broken.m4a.
        mapOf(
            audio("text/plain", "a.m4a", 10) to "не является аудиофайлом",
            audio("audio/mp4", "a.txt", 10) to "Формат не поддерживается",
            audio("audio/mp4", "empty.m4a", 0) to "Файл пуст",
            audio("audio/mp4", "broken.m4a", 10) to "Длительность файла не читается",
        ).forEach { (uri, reason) ->
            val error = assertThrows(IllegalArgumentException::class.java) { store.addImport(uri) }
            assertTrue(error.message, error.message!!.contains(reason))
        }
        // Every refusal comes before the copy, so no entry, temp file or library.json is left.
        assertEquals(emptyList<Clip>(), store.load().clips)
        assertEquals(emptyList<String>(), store.directory.list()!!.toList())
    }

    @Test fun zipHoldsTheFilteredClipsThatAreNotTrashed() {
        ProPurchase.grantedByTest = true
        val first = seedClip("Лекция А", "Лекции"); seedClip("Лекция Б", "Лекции")
        // Three clips share the category, one of them trashed, and one clip sits in another
        // category. The collection must hold only the two untrashed ones.
        seedClip("Лекция В", "Лекции", trashed = true); seedClip("Мысль", "Мысли")
        val scenario = files()
        rule.onNodeWithText("Лекции").performClick()
        rule.onNodeWithText("Подборка ZIP").performClick()
        rule.onNodeWithText("Сохранить подборку?").assertExists()
        rule.onNodeWithText("Записей в подборке: 2").assertExists()
        rule.onNodeWithText("Выбрать место · PRO").performClick()
        val target = File(app.cacheDir, "out.zip")
        answer(scenario, Uri.fromFile(target))
        waitFor("Подборка ZIP сохранена: 2 записей")
        ZipFile(target).use { zip ->
            val names = zip.entries().toList().map { it.name }
            // Audio entries are numbered in list order under audio/, followed by two CSV files and
            // a README.
            assertEquals(listOf("audio/001-Лекция А.m4a", "audio/002-Лекция Б.m4a", "recordings.csv", "markers.csv", "README.txt"), names)
            // The first entry's bytes must equal the stored audio of the first clip.
            assertArrayEquals(VaultStore(app).file(first).readBytes(), zip.getInputStream(zip.getEntry(names[0])).readBytes())
        }
    }
}
