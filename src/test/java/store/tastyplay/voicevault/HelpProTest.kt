/*
 * Tests the help tab and the PRO gate: demo tones added from help, the licence text shown from
 * assets, and the ZIP collection refused without PRO and allowed with it. Each test resets statics
 * and then launches MainActivity. The last test sets ProPurchase.grantedByTest midway to switch
 * PRO on.
 */
package store.tastyplay.voicevault

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpProTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun reset() = resetStatics()

    private fun help() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Помощь").performClick()
    }

    @Test fun demoSoundsAreTwoRealWavTonesAndTheButtonTurnsOff() {
        help()
        rule.onNodeWithText("Добавить демо-звуки").performClick()
        // Demo creation finishes asynchronously, so the test waits for its message before checking
        // the button and the store.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Два синтетических примера добавлены")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Добавить демо-звуки").assertIsNotEnabled()
        val store = VaultStore(app)
        val clips = store.load().clips
        assertEquals(2, clips.count { it.demo && it.mime == "audio/wav" })
        val wavs = clips.map { clip ->
            val b = store.file(clip).readBytes()
            val h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals("RIFF WAVE", String(b, 0, 4) + " " + String(b, 8, 4))
            // Reads the WAV header. The RIFF size at offset 4 must be the file size − 8, the data
            // size at offset 40 must be the file size − 44, and the stored byte count must equal
            // the file size.
            assertEquals(listOf(b.size - 8, b.size - 44, b.size.toLong()), listOf(h.getInt(4), h.getInt(40), clip.bytes))
            assertTrue(clip.duration > 0)
            // The duration follows from data bytes over the byte rate at offset 28: 96000 * 1000 /
            // 32000 = 3000 ms for the tones VaultStore writes.
            assertEquals(clip.duration, h.getInt(40) * 1000L / h.getInt(28))
            b.toList()
        }
        // The two tones must differ in content, not only in title.
        assertNotEquals(wavs[0], wavs[1])
    }

    @Test fun theLicenceDialogShowsTheApacheTextFromAssets() {
        help()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Лицензия Apache 2.0"))
        rule.onNodeWithText("Лицензия Apache 2.0").performClick()
        val text = app.assets.open("Apache-2.0.txt").bufferedReader().use { it.readText() }
        // Checks that the asset holds the expected licence before requiring the dialog to show all
        // of it.
        assertTrue(text.contains("Version 2.0, January 2004"))
        rule.onNodeWithText(text).assertExists()
    }

    @Test fun aGuardedActionShowsThePROScreenWithoutPROAndRunsWithIt() {
        seedClip("Лекция")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Файлы").performClick()
        fun saveCollection(): Intent? {
            rule.onNodeWithText("Подборка ZIP").performClick()
            rule.onNodeWithText("Сохранить подборку?").assertExists()
            rule.onNodeWithText("Выбрать место · PRO").performClick()
            var request: Intent? = null
            scenario.onActivity { a: ComponentActivity -> request = shadowOf(a).nextStartedActivityForResult?.intent }
            return request
        }
        // Without PRO, the confirm button starts no picker, shows a toast and opens the PRO
        // dialog.
        assertNull(saveCollection())
        assertEquals("Подборка ZIP — функция PRO", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("PRO").assertExists()
        rule.onNodeWithText("Купить PRO").performClick()
        // Buying fails in the test environment, and that failure must show the error line instead
        // of closing the dialog.
        rule.onNodeWithText("Покупка сейчас недоступна", substring = true).assertExists()
        rule.onNodeWithText("Закрыть").performClick()
        rule.onNodeWithText("Купить PRO").assertDoesNotExist()
        ProPurchase.grantedByTest = true
        // With PRO, the same steps start a create-document picker for a ZIP, and the PRO dialog
        // stays closed.
        val request = saveCollection()!!
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "application/zip"), listOf(request.action, request.type))
        rule.onNodeWithText("Купить PRO").assertDoesNotExist()
    }
}
