/*
 * Tests VaultStore's persistence rules: what it writes, what it refuses, and how it recovers
 * recordings. Each check reads through a fresh VaultStore and compares library.json's bytes before
 * and after. One test opens MainActivity on a corrupt library and checks that its original bytes
 * survive unchanged, both in the library and in the exported copy.
 */
package store.tastyplay.voicevault

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class VaultStoreTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun reset() = resetStatics()

    /**
     * The library is truncated JSON. The app must block recording and keep the file as is. Saving
     * the original goes through an activity result, here answered with a file URI in the cache
     * directory.
     */
    @Test fun anUnreadableLibraryStartsBlockedAndItsOriginalIsSavedAsItIs() {
        val broken = "{\"config\": {\"title\": 1".toByteArray()
        val library = File(VaultStore(app).directory, "library.json").apply { writeBytes(broken) }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Исходная библиотека сохранена", substring = true).assertExists()
        rule.onNodeWithText("Запись").performClick()
        rule.onNodeWithText("Начать запись").assertDoesNotExist()
        rule.onNodeWithText("Сохранить исходную библиотеку").performClick()
        val copy = File(app.cacheDir, "recovery.json")
        scenario.onActivity { activity: ComponentActivity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        }
        // The copy may be written after the result is delivered, so the test polls for up to 5000
        // ms before comparing bytes.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Исходная библиотека сохранена")).fetchSemanticsNodes().isNotEmpty() }
        assertArrayEquals(broken, copy.readBytes())
        assertArrayEquals(broken, library.readBytes())
    }

    private val store get() = VaultStore(app)
    private val library get() = File(store.directory, "library.json")
    /**
     * The file name is derived from the clip's id, so each clip gets its own file. All markers sit
     * at offset 0.
     */
    private fun clip(bytes: Long = 10, markers: Int = 0) = Clip(title = "Тест", fileName = "", mime = "audio/mp4", duration = 1000, bytes = bytes,
        markers = List(markers) { ClipMarker(offsetMs = 0, text = "м") }).let { it.copy(fileName = "${it.id}.m4a") }

    /**
     * erase must drop the entry, delete its audio file, and leave a state that a new store reads
     * back identically.
     */
    @Test fun aChangeAndAnEraseAreReadBackByANewStore() {
        val (gone, kept) = clip(markers = 2) to clip()
        val config = RecordConfig("Лекция", "Лекции", true, 60)
        val file = store.file(gone).apply { writeBytes(ByteArray(10)) }
        store.mutate { it.copy(config = config, clips = listOf(gone, kept)) }
        assertEquals(VaultData(config, listOf(gone, kept)), store.load())
        assertEquals(listOf(kept), store.erase(gone).clips)
        assertEquals(VaultData(config, listOf(kept)), store.load())
        assertFalse(file.exists())
    }

    /**
     * Each change breaks one rule: one entry over MAX_ENTRIES, more markers than
     * MAX_MARKERS_TOTAL, audio of four MAX_AUDIO clips plus 10 bytes, a duplicate id, a blank
     * title, and a limit of 7 minutes.
     */
    @Test fun everyRefusedChangeThrowsAndLeavesTheFileAsItWas() {
        val kept = clip()
        store.mutate { it.copy(clips = listOf(kept)) }
        val before = library.readBytes()
        listOf<(VaultData) -> VaultData>(
            { it.copy(clips = it.clips + List(MAX_ENTRIES) { clip() }) },
            { it.copy(clips = it.clips + List(MAX_MARKERS_TOTAL / MAX_MARKERS_PER_CLIP + 1) { clip(markers = MAX_MARKERS_PER_CLIP) }) },
            { it.copy(clips = it.clips + List(4) { clip(bytes = MAX_AUDIO) }) },
            { it.copy(clips = it.clips + kept.copy(title = "Другое название")) },
            { it.copy(clips = it.clips + clip().copy(title = " ")) },
            { it.copy(config = it.config.copy(limitMinutes = 7)) },
        ).forEach { change ->
            assertThrows(IllegalArgumentException::class.java) { store.mutate(change) }
            // The library bytes are unchanged after each refusal, so validation must happen before
            // anything is written.
            assertArrayEquals(before, library.readBytes())
        }
    }

    /**
     * mutate accepts MAX_ENTRIES clips, 25 of them with full markers, yet capacity throws
     * IllegalStateException. Four clips of exactly MAX_AUDIO bytes also pass mutate, though the
     * same four plus 10 bytes were refused above, and capacity then refuses with a size message.
     */
    @Test fun capacityRefusesAFullLibraryThatItsLimitsStillAccept() {
        store.mutate { it.copy(clips = List(MAX_ENTRIES) { i -> clip(markers = if (i < 25) MAX_MARKERS_PER_CLIP else 0) }) }
        assertTrue(assertThrows(IllegalStateException::class.java) { store.capacity() }.message!!.contains("$MAX_ENTRIES файлов"))
        store.mutate { it.copy(clips = List(4) { clip(bytes = MAX_AUDIO) }) }
        assertTrue(assertThrows(IllegalStateException::class.java) { store.capacity() }.message!!.contains("256 МБ"))
    }

    /**
     * A .pending.m4a file is not added and causes no rewrite: the content and modification time
     * both stay the same, and unfinished counts it as 1. An unlisted <uuid>.m4a is appended last,
     * with the config's category, its metadata duration and its file length.
     */
    @Test fun recoverFinishedAddsAnOrphanRecordingAndRewritesNothingElse() {
        store.mutate { it.copy(config = it.config.copy(category = "Встречи"), clips = listOf(clip())) }
        File(store.directory, "${UUID.randomUUID()}.pending.m4a").writeBytes(ByteArray(10))
        library.setLastModified(1_000_000_000_000)
        val before = library.readBytes()
        assertEquals(store.load(), store.recoverFinished())
        assertEquals(1_000_000_000_000, library.lastModified())
        assertArrayEquals(before, library.readBytes())
        assertEquals(1, store.unfinished())
        val id = UUID.randomUUID().toString()
        val orphan = File(store.directory, "$id.m4a").apply { writeBytes(ByteArray(500)) }
        ShadowMediaMetadataRetriever.addMetadata(orphan.path, METADATA_KEY_DURATION, "4200")
        val found = store.recoverFinished().clips.single { it.id == id }
        assertEquals(listOf<Any>("Встречи", 4200L, 500L), listOf(found.category, found.duration, found.bytes))
        assertEquals(2, store.load().clips.size)
        assertEquals(found, store.load().clips.last())
    }
}
