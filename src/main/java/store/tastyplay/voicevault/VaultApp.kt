package store.tastyplay.voicevault

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Root screen. It stacks a header, an optional notice and error line, the tab body, a recording
 * panel while recording runs, and the bottom navigation.
 */
@Composable
private fun VaultApp(
    controller: VaultController,
    onCreate: () -> Unit,
    onOpen: () -> Unit,
    onHelp: () -> Unit,
) {
    // Loading or an active sync counts as busy. This gates recording, the library and the help
    // action alike.
    val busy = controller.loading || controller.data.sync.active
    val recordingState = RecordBus.state.collectAsState()
    // Recording also needs a non-empty library and no sync conflict.
    val recordingEnabled = !busy &&
        !controller.data.library.empty &&
        !controller.data.sync.conflict
    // Keyed on the controller so the lambda stays stable across recompositions and is rebuilt only
    // for a new controller.
    val onRecordBack = remember(controller) { { controller.tab(2) } }
    // The if-expression is the last operand of the chain, so it runs only when not busy and the
    // library is non-empty. A locked library needs an unlock value; an unlocked one needs a
    // password.
    val libraryEnabled = !busy &&
        !controller.data.library.empty &&
        if (controller.data.library.locked) {
            controller.data.library.unlock != null
        } else {
            controller.data.library.password != null
        }
    val player = rememberClipPlayer().also { RegisterRecordingFlush(it) }
    val onBack = remember(controller) { { controller.tab(0) } }
    val onClipOpen = remember(controller) { { clip: Clip -> controller.open(clip) } }
    val onHelpBack = remember(controller) { { controller.tab(1) } }
    // Keyed on everything it reads. Otherwise a stale busy or blocked value would pick the wrong
    // action. While busy a tap does nothing; when blocked it opens a file instead of creating one.
    val onHelpAction = remember(busy, onCreate, controller.blocked, onOpen) {
        { if (busy) Unit else if (controller.blocked) onOpen() else onCreate() }
    }
    // Plain remember keeps these across recompositions but not across activity recreation. Tab 0
    // (recording) is the initial tab.
    val selectedTab = remember { mutableIntStateOf(0) }
    val selectedClip = remember { mutableStateOf<Clip?>(null) }
    val pendingClip = remember { mutableStateOf<Clip?>(null) }
    val pendingTrash = remember { mutableStateOf<Clip?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Голос рядом", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Text(
                    if (busy) "Работаю с файлом…" else "На устройстве · без рекламы",
                    color = Peach,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Icon(Icons.Outlined.Mic, null, tint = Lavender)
        }
        controller.notice?.let { notice ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF393049))
                    .padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    notice,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Clearing the notice removes the whole banner, since it renders only while
                // non-null.
                IconButton(onClick = remember(controller) { { controller.notice = null } }) {
                    Icon(Icons.Outlined.Close, "Скрыть")
                }
            }
        }
        (controller.error ?: recordingState.value.error)?.let {
            // A controller error takes precedence. A recorder error appears only when the
            // controller has none.
            Text(
                it,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The body takes all height left between the header rows and the panel and bar below.
        Box(modifier = Modifier.weight(1f)) {
            // While blocked, this replaces every tab. The navigation bar stays but cannot reach
            // the tabs.
            if (controller.blocked) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(
                        "Исходная библиотека сохранена. Изменения заблокированы, чтобы не заменить её пустыми данными.",
                    )
                    // The enabled flag disables the button while busy, and onHelpAction ignores
                    // taps while busy too; when blocked it calls onOpen.
                    Button(onClick = onHelpAction, enabled = !busy) {
                        Icon(Icons.Outlined.FolderOpen, null)
                        Text("Открыть зашифрованный файл", Modifier.padding(start = 8.dp))
                    }
                    Text("Связь: support@voicevault.example")
                }
            } else when (currentTab(selectedTab)) {
                // Tabs: 0 = recording, 1 = library, anything else = help
                0 -> RecordScreen(
                    config = controller.data.config,
                    ui = recordingState.value,
                    busy = recordingEnabled,
                    onBack = onRecordBack,
                    onConfig = remember(controller) { { controller.config(it) } },
                )
                1 -> LibraryScreen(
                    clips = controller.data.clips,
                    busy = libraryEnabled,
                    player = player.state,
                    onBack = onBack,
                    onPlay = remember(player) { { playClip(player, selectedClip, it) } },
                    onSelect = remember(player) { { selectClip(player, selectedClip, it) } },
                    onFavorite = remember(controller) { { controller.update(it.copy(favorite = !it.favorite)) } },
                    onDetails = remember { { setPendingClip(pendingClip, it) } },
                    onTrash = remember(player, controller) {
                        {
                            // Playback stops before the trashed flag flips. The same tap moves a
                            // clip to trash or restores it.
                            player.stop()
                            controller.update(it.copy(trashed = !it.trashed))
                        }
                    },
                    onEdit = remember { { setPendingTrash(pendingTrash, it) } },
                    onCategory = onClipOpen,
                )
                else -> HelpScreen(
                    controller,
                    recordingEnabled,
                    libraryEnabled,
                    onBack,
                    onHelpBack,
                )
            }
        }
        // Shown on every tab and also while blocked, as long as a recording is active.
        if (recordingState.value.active) Surface(color = Color(0xFF3B2940)) {
            Column(Modifier.padding(14.dp)) {
                Text(
                    recordingState.value.message + " · " + recordingState.value.elapsed.clock(),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = remember(recordingState) {
                            {
                                // The key is the State holder, not its value, so the lambda reads
                                // the paused flag at click time.
                                if (recordingState.value.paused) {
                                    RecordBus.resume()
                                } else {
                                    RecordBus.pause()
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(if (recordingState.value.paused) "Продолжить" else "Пауза")
                    }
                    OutlinedButton(
                        onClick = remember { { RecordBus.stop() } },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Стоп")
                    }
                }
            }
        }
        // List positions are the tab numbers used by the body's when, so the order must match it.
        NavigationBar(containerColor = Color(0xFF242033)) {
            listOf(
                "Запись" to Icons.Outlined.Mic,
                "Файлы" to Icons.Outlined.LibraryMusic,
                "Помощь" to Icons.Outlined.Info,
            ).forEachIndexed { index, item ->
                NavigationBarItem(
                    selected = currentTab(selectedTab) == index,
                    onClick = remember(index) { { selectTab(index, selectedTab) } },
                    icon = { Icon(item.second, null) },
                    label = { Text(item.first) },
                )
            }
        }
    }
}

private val Peach = Color(0xFFF4B898)

private val Lavender = Color(0xFFBDB8ED)
