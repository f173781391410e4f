package store.tastyplay.voicevault

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VaultStoreTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun reset() = resetStatics()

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
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Исходная библиотека сохранена")).fetchSemanticsNodes().isNotEmpty() }
        assertArrayEquals(broken, copy.readBytes())
        assertArrayEquals(broken, library.readBytes())
    }
}
