/*
 * Runs as a JVM test under Robolectric. Native graphics mode makes drawing the window produce real
 * pixels for the screenshots.
 */
package store.tastyplay.voicevault

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start command: launches MainActivity, prints each tab's text and saves target/screens/<tab>.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Launches MainActivity before each test and drives its Compose content.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheRecordingTabAndTheBarSwitchesTabs() {
        rule.onNodeWithText("Голос рядом").assertExists()
        show("record")
        rule.onNodeWithText("Начать запись").assertExists()
        rule.onNodeWithText("Файлы").performClick()
        rule.onNodeWithText("Поиск по названию и заметке").assertExists()
        show("files")
        rule.onNodeWithText("Помощь").performClick()
        rule.onNodeWithText("Добавить демо-звуки").assertExists()
        show("help")
    }

    private fun show(tab: String) {
        val texts = mutableListOf<String>()
        // Walks the unmerged tree, so text inside merged nodes such as buttons is listed one line
        // each, in tree order.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("==== $tab\n" + texts.joinToString("\n"))
        val view = rule.activity.window.decorView
        // Drawn at the window's laid-out size. The folder path is relative to the directory the
        // test runs in.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
