/*
 * Drives the recording screen and RecordService end to end under Robolectric, checking what lands
 * in the library. Each test stores a RecordConfig, launches MainActivity and clicks through the
 * Compose UI. The service is then started by hand from the intent the activity sent, because
 * Robolectric only records that intent. The recorder's output file and its duration metadata are
 * faked, and the main looper's clock is advanced so timer-driven saves can be reached.
 */
package store.tastyplay.voicevault

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaRecorder
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Builds a new VaultStore on every access, so checks never share an instance with the app
     * under test.
     */
    private val store get() = VaultStore(app)

    /**
     * Clears the RecordBus state, the PRO grant and ProUi.revision, which live in objects and
     * would otherwise carry over from one test to the next.
     */
    @Before fun reset() = resetStatics()

    /**
     * Scrolls the single scrollable node until a node with this text exists, then returns that
     * node. It fails if more than one scrollable node is on screen.
     */
    private fun chip(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)).let { rule.onNodeWithText(text) }

    /**
     * The chosen title, category, compact mode and limit reach the store at once as
     * RecordConfig("Лекция 1", "Лекции", true, 5). After a recreate they must still be shown as
     * selected.
     */
    @Test fun settingsGoToTheLibraryAndStayAfterARestart() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNode(hasSetTextAction()).performTextInput("Лекция 1")
        chip("Лекции").performClick()
        chip("Компактный").performClick()
        chip("5 мин").performClick()
        assertEquals(RecordConfig("Лекция 1", "Лекции", true, 5), store.load().config)
        scenario.recreate()
        rule.onNode(hasSetTextAction()).assertTextContains("Лекция 1")
        listOf("Лекции", "Компактный", "5 мин").forEach { chip(it).assertIsSelected() }
    }

    /**
     * The config is written and both permissions are granted before launch, so the start click
     * goes straight to starting the service instead of asking for permissions.
     */
    private fun launch(config: RecordConfig) {
        store.mutate { it.copy(config = config) }
        shadowOf(app as Application).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The service's config extra must round-trip through JSON to equal the stored config. create()
     * followed by startCommand(0, 1) runs the service's lifecycle, which Robolectric does not do
     * for startService.
     */
    private fun start(): RecordService {
        rule.onNodeWithText("Начать запись").performClick()
        val intent = shadowOf(app as Application).nextStartedService
        assertEquals("START", intent.action)
        assertEquals(store.load().config, configFrom(JSONObject(intent.getStringExtra("config")!!)))
        return Robolectric.buildService(RecordService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * Reads RecordService's private field "recorder" by reflection, so renaming that field or
     * changing its type breaks these tests.
     */
    private fun recorder(service: RecordService) = RecordService::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(service) as MediaRecorder

    /**
     * The shadow recorder writes nothing, so 4096 bytes are put at its output path and a duration
     * is registered for that path. For example, record(service, 4200) makes the saved clip's
     * duration 4200L.
     */
    private fun record(service: RecordService, ms: Long) = File(shadowOf(recorder(service)).outputPath).apply {
        writeBytes(ByteArray(4096) { it.toByte() })
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "$ms")
    }

    /**
     * Moves the main looper's clock forward by this many seconds and runs whatever falls due.
     * idle(0) runs only the tasks already pending.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun aRecordingPausedResumedAndStoppedLandsInTheLibrary() {
        launch(RecordConfig("Планёрка", "Встречи", compact = true))
        val service = start()
        val notification = shadowOf(service).lastForegroundNotification
        // The notification must offer PAUSE and then STOP, in that order.
        assertEquals(listOf("PAUSE", "STOP"), notification.actions.map { shadowOf(it.actionIntent).savedIntent.action })
        val reopen = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Only these two flags are masked out, so the content intent may carry other flags too.
        assertEquals(reopen, shadowOf(notification.contentIntent).savedIntent.flags and reopen)
        // A compact config must set the recorder to a sampling rate of 22050.
        assertEquals(22050, shadowOf(recorder(service)).audioSamplingRate)
        rule.onNodeWithText("Идёт запись микрофона ·", substring = true).assertExists()
        // The category chip is disabled while recording.
        rule.onNodeWithText("Встречи").assertIsNotEnabled()
        rule.onNodeWithText("Пауза").performClick()
        rule.onNodeWithText("Запись на паузе ·", substring = true).assertExists()
        rule.onNodeWithText("Продолжить").performClick()
        rule.onNodeWithText("Идёт запись микрофона ·", substring = true).assertExists()
        // While recording, the file has a .pending.m4a name. Stop must turn it into a clip and
        // delete it, and store.file(clip) must then exist.
        val staging = record(service, 4200)
        assertTrue(staging.name.endsWith(".pending.m4a"))
        rule.onNodeWithText("Стоп").performClick()
        val clip = store.load().clips.single()
        assertEquals(listOf("Планёрка", "Встречи", "audio/mp4", 4200L), listOf(clip.title, clip.category, clip.mime, clip.duration))
        assertFalse(staging.exists())
        assertTrue(store.file(clip).isFile)
        rule.onNodeWithText("Файлы").performClick()
        rule.onNodeWithText("Планёрка").assertExists()
    }

    /**
     * With a 5-minute limit, the 600 s spent paused must not count. After resuming, 240 s leaves
     * recording active, and 61 s more brings active time to 301 s, past the 300 s limit, so the
     * clip is saved by the timer.
     */
    @Test fun theTimerSkipsPausesAndSavesAsTheFileSizeLimitDoes() {
        launch(RecordConfig(limitMinutes = 5))
        val service = start()
        record(service, 300_000)
        rule.onNodeWithText("Пауза").performClick()
        idle(600)
        rule.onNodeWithText("Продолжить").performClick()
        idle(240)
        assertTrue(RecordBus.state.value.active)
        idle(61)
        rule.onNodeWithText("Сохранено по таймеру").assertExists()
        assertTrue(store.load().clips.single().title.startsWith("Запись "))
        // A second recording is saved when the recorder reports MAX_FILESIZE_REACHED. idle(0) lets
        // that posted save run before checking for two clips.
        val next = recorder(start().also { record(it, 1000) })
        shadowOf(next).infoListener.onInfo(next, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0)
        idle(0)
        rule.onNodeWithText("Сохранено по лимиту файла").assertExists()
        assertEquals(2, store.load().clips.size)
    }

    /**
     * Nothing is granted, so the start click requests permissions. Every permission is denied,
     * which must show the denial message and start no service.
     */
    @Test fun refusalsAddNothing() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Начать запись").performClick()
        scenario.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        rule.onNodeWithText("Микрофон не разрешён", substring = true).assertExists()
        assertNull(shadowOf(app as Application).nextStartedService)
        assertThrows(IllegalArgumentException::class.java) {
            // Committing a staging file that does not exist throws IllegalArgumentException and
            // adds no clip.
            store.commit("0f8fad5b-d9cb-469f-a165-70867728950e", File(store.directory, "none.pending.m4a"), "Нет", RecordConfig(), 1L)
        }
        assertTrue(store.load().clips.isEmpty())
    }
}
