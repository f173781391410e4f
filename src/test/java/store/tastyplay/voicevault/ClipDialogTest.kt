/*
 * Opens the clip dialog from the files tab on one seeded clip. It checks playback, the favourite
 * star, markers and their PRO limit, the marker CSV, external copies and sharing. Document pickers
 * are answered through Robolectric's shadow activity with file Uris in the cache directory. The
 * library is read back with VaultStore to confirm that what the dialog shows was also saved.
 */
package store.tastyplay.voicevault

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// A dialog with a text field never idles past 320dp wide (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class ClipDialogTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Kept so tests can reach the activity for picker results, lifecycle moves and recreation.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun reset() = resetStatics()

    private fun open(markers: List<ClipMarker> = emptyList()): Clip {
        val clip = seedClip("Лекция", markers = markers)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Файлы").performClick()
        rule.onNodeWithText("Открыть").performClick()
        // Runs pending main-looper work, so the dialog has finished opening before the test looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle()
        return clip
    }

    /**
     * Matches by substring and only inside a dialog, so the same text on the card behind it is not
     * picked.
     */
    private fun d(text: String) = rule.onNode(hasText(text, substring = true) and hasAnyAncestor(isDialog()))
    private fun saved() = VaultStore(app).load().clips.single()
    private fun shown(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Takes the next picker request, checks that it asks to create a document, and returns
     * RESULT_OK with the file's Uri, as if the user chose it.
     */
    private fun answer(file: File) = scenario.onActivity {
        val request = shadowOf(it).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun theDialogPlaysPausesSeeksAndSavesTheStar() {
        open()
        d("Другое · M4A · 2 КБ").assertExists()
        d("0:00 / 1:00").assertExists()
        d("Слушать").performClick()
        d("Пауза").performClick()
        d("Слушать").assertExists()
        // Seeks by setting the slider to 30000 ms. The −10 and +10 buttons then move to 20 s and
        // back to 30 s, and the marker button names the current position.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        d("0:30 / 1:00").assertExists()
        d("−10 сек").performClick()
        d("0:20 / 1:00").assertExists()
        d("+10 сек").performClick()
        d("Метка на 0:30").assertExists()
        // Stopping and resuming the activity must keep the position and leave playback available.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        d("0:30 / 1:00").assertExists()
        d("Слушать").assertIsEnabled()
        rule.onNodeWithContentDescription("Избранное").performClick()
        assertTrue(saved().favorite)
    }

    @Test fun aMarkerIsAddedEditedAndDeletedInTheLibrary() {
        open()
        d("Метка на 0:00").performClick()
        // The marker editor's field is the only editable node inside the dialog.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Вступление")
        d("Сохранить метку").performClick()
        val added = saved().markers.single()
        assertEquals(0L to "Вступление", added.offsetMs to added.text)
        d("Изменить").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Начало")
        d("Сохранить метку").performClick()
        assertEquals(listOf(added.copy(text = "Начало")), saved().markers)
        d("Удалить").performScrollTo().performClick()
        d("Удалить метку?").assertExists()
        // The confirmation's button is taken as the last node with this text.
        rule.onAllNodesWithText("Удалить").onLast().performClick()
        assertEquals(emptyList<ClipMarker>(), saved().markers)
    }

    @Test fun aFourthMarkerNeedsPro() {
        // Three markers at 0, 1 and 2 s use up the free allowance. The next tap must bring a toast
        // and the PRO dialog and save nothing. Once grantedByTest is set, the editor opens.
        open(List(3) { ClipMarker(offsetMs = it * 1000L, text = "м$it") })
        d("Метка на").performClick()
        assertEquals("Больше трёх меток — функция PRO", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("PRO").assertExists()
        rule.onNodeWithText("Сохранить метку").assertDoesNotExist()
        assertEquals(3, saved().markers.size)
        ProPurchase.grantedByTest = true
        d("Метка на").performClick()
        rule.onNodeWithText("Сохранить метку").assertExists()
    }

    @Test fun aCopyAskedForBeforeARecreationIsNotLeftSilent() {
        open()
        d("Сохранить внешний файл").performScrollTo().performClick()
        var code = 0
        // Saves the request code, recreates the activity and sends the result to the new registry,
        // as when a picker returns after recreation. A prompt to repeat the save is expected.
        scenario.onActivity { code = shadowOf(it).nextStartedActivityForResult.requestCode }
        scenario.recreate()
        scenario.onActivity { it.activityResultRegistry.dispatchResult(code, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "copy.m4a")))) }
        shown("Повторите сохранение внешней копии из карточки записи")
    }

    @Test fun markersCsvExternalCopyAndShare() {
        ProPurchase.grantedByTest = true
        // Markers are seeded out of order; the CSV must list 5 s before 20 s.
        val clip = open(listOf(ClipMarker(offsetMs = 20_000, text = "б"), ClipMarker(offsetMs = 5_000, text = "а")))
        d("Экспорт меток CSV").performScrollTo().performClick()
        val csv = File(app.cacheDir, "m.csv")
        answer(csv)
        shown("CSV меток сохранён")
        // Each field is quoted and joined with ';', each row ends in CRLF, and the file starts
        // with a byte order mark.
        fun row(vararg v: Any) = v.joinToString(";") { "\"$it\"" } + "\r\n"
        assertEquals("\uFEFF" + row("Аудиофайл", "Название записи", "Метка времени", "Миллисекунды", "Заметка", "Демонстрационный файл") +
            row(clip.fileName, "Лекция", "00:00:05.000", 5000, "а", "Нет") + row(clip.fileName, "Лекция", "00:00:20.000", 20000, "б", "Нет"), csv.readText())
        d("Сохранить внешний файл").performScrollTo().performClick()
        val copy = File(app.cacheDir, "copy.m4a")
        answer(copy)
        shown("Внешняя копия сохранена")
        // The external copy must match the stored audio byte for byte.
        assertArrayEquals(VaultStore(app).file(clip).readBytes(), copy.readBytes())
        d("Поделиться внешней копией").performScrollTo().performClick()
        scenario.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            // Shared through a chooser wrapping ACTION_SEND, whose stream is a content Uri under
            // the app's file provider authority.
            assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().startsWith("content://store.tastyplay.voicevault.files/"))
        }
    }
}
