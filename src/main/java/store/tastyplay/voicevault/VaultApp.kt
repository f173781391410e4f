/*
 * Builds the app's whole Compose interface: a header, a dismissible notice strip, an error line,
 * one of three tabs (recording, library, help), a live recording control strip and a bottom
 * navigation bar, with dialogs composed after the main Surface. VaultApp owns the UI-only state:
 * the tab index, the id of the clip whose detail dialog is open, the clip being edited and the
 * clip pending erase. It passes small remembered lambdas to the screens, so their actions reach
 * VaultController, ClipPlayer and RecordBus through callbacks. Recording progress comes from
 * RecordBus.state, library data and notices from the controller, and playback position from the
 * player. Each dialog appears only while its state holder is non-null, and ClipDialog keeps two
 * more such holders for marker editing and deletion.
 */
package store.tastyplay.voicevault

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.delay

@Composable
fun VaultApp(
    controller: VaultController,
    player: ClipPlayer,
    // A file task in MainActivity counts as busy. This gates recording, the library and the help
    // action alike.
    busy: Boolean,
    onRecord: () -> Unit,
    onImport: () -> Unit,
    onExport: (Clip) -> Unit,
    onShare: (Clip) -> Unit,
    onDemos: () -> Unit,
    onRecovery: () -> Unit,
    onGuardPro: (String, () -> Unit) -> Unit,
    onMarkers: (Clip) -> Unit,
    onCollection: (List<Clip>) -> Unit,
) {
    // collectAsState turns the RecordBus flow into Compose state, so each read of
    // recordingState.value below recomposes when a new RecordingUi is published.
    val recordingState = RecordBus.state.collectAsState()
    // RecordService bumps the token after each stored recording, so the new clip is loaded here and
    // the service's closing message ("Сохранено по таймеру", …) becomes the notice.
    val token = currentRecordingUi(recordingState).token
    // The token seen on first composition is kept so the effect below can skip it; otherwise
    // opening the screen would reload the library and repeat the last recording's message as if a
    // clip had just been stored.
    val startToken = remember { token }
    // The effect reruns only when the token changes. Example: the start token is 4 and a stored
    // recording publishes 5, so 5 != 4 and the library is reloaded before the service message
    // becomes the notice; on first composition token equals startToken and nothing happens.
    LaunchedEffect(token) { if (token != startToken) { controller.refresh(); controller.notice = currentRecordingUi(recordingState).message } }
    // Index of the visible tab, starting on the recording tab at 0.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Only the clip id is kept, not the Clip, so the detail dialog is rebuilt from the
    // controller's current list and shows updated favorites and markers after each save.
    val selectedIdState = remember { mutableStateOf<String?>(null) }
    // Clip shown in EditDialog; set from a library row or from the detail dialog, and cleared on
    // cancel or on a save that leaves no controller error.
    val editingState = remember { mutableStateOf<Clip?>(null) }
    // Clip waiting for erase confirmation; a non-null value shows the confirmation dialog at the
    // end of VaultApp.
    val deletingState = remember { mutableStateOf<Clip?>(null) }
    Surface(modifier = Modifier.fillMaxSize(), color = Bg) {
    // safeDrawingPadding and imePadding keep the column clear of system bars and of the on-screen
    // keyboard.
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
                // While busy the subtitle switches to the file-work text, the same flag that
                // disables the actions below.
                Text(
                    if (busy) "Работаю с файлом…" else "На устройстве · без рекламы",
                    color = Peach,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Icon(Icons.Outlined.Mic, null, tint = Lavender)
        }
        // The notice strip is shown only while controller.notice is non-null; its close button
        // sets it back to null.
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
                // Keyed on the controller, the same lambda instance is reused across
                // recompositions until the controller itself changes.
                IconButton(onClick = remember(controller) { { controller.notice = null } }) {
                    Icon(Icons.Outlined.Close, "Скрыть")
                }
            }
        }
        (controller.error ?: recordingState.value.error)?.let {
            // A controller error takes precedence over the recording error, so at most one of them
            // is shown; with both null nothing is drawn.
            Text(
                it,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // weight(1f) gives the tab content all height left over by the header, notice, error,
        // recording strip and navigation bar.
        Box(modifier = Modifier.weight(1f)) {
            // While the controller reports blocked, the tabs are replaced by a panel whose only
            // action is onRecovery.
            if (controller.blocked) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(
                        "Исходная библиотека сохранена. Изменения заблокированы, чтобы не заменить её пустыми данными.",
                    )
                    // The enabled flag disables the button while busy; it saves the unread file as it is.
                    Button(onClick = onRecovery, enabled = !busy) {
                        Icon(Icons.Outlined.FolderOpen, null)
                        ComposableSingletons.saveOriginalButton(this)
                    }
                    Text("Связь: support@voicevault.example")
                }
            } else when (currentTab(selectedTab)) {
                // Tabs: 0 = recording, 1 = library, anything else = help
                0 -> RecordScreen(
                    config = controller.data.config,
                    ui = recordingState.value,
                    enabled = !busy,
                    onRecord = onRecord,
                    onConfig = remember(controller) { { controller.config(it) } },
                )
                // Play opens the clip with autostart and open loads it paused; both store the clip
                // id, which makes the detail dialog below appear.
                1 -> LibraryScreen(
                    clips = controller.data.clips,
                    enabled = !busy,
                    onImport = onImport,
                    onPlay = remember(player) { { openClip(player, selectedIdState, it) } },
                    onOpen = remember(player) { { openClipPaused(player, selectedIdState, it) } },
                    onFavorite = remember(controller) { { controller.update(it.copy(favorite = !it.favorite)) } },
                    onTrash = remember(player, controller) {
                        {
                            // Playback is stopped before the trashed flag changes, so a clip that
                            // was playing does not keep running after it moves to or out of the
                            // trash.
                            player.stop()
                            // The same lambda both trashes and restores, because it inverts the
                            // current flag.
                            controller.update(it.copy(trashed = !it.trashed))
                        }
                    },
                    onEdit = remember { { selectClip(it, editingState) } },
                    onErase = remember { { selectClip(it, deletingState) } },
                    onCollection = onCollection,
                )
                else -> HelpScreen(
                    controller,
                    !busy,
                    !busy,
                    onImport,
                    onDemos,
                )
            }
        }
        // The strip shows on any tab while a recording is active, so pause and stop stay reachable
        // from the library and help screens.
        if (recordingState.value.active) Surface(color = Color(0xFF3B2940)) {
            Column(Modifier.padding(14.dp)) {
                Text(
                    recordingState.value.message + " · " + clock(recordingState.value.elapsed),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The lambda reads recordingState.value at click time, so it chooses pause or
                    // resume from the state current at the tap, not the one at composition.
                    Button(
                        onClick = remember(recordingState) {
                            {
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
        // The list order sets the tab index passed to selectTab: 0 and 1 match the when branches
        // above, and 2 lands in the else branch with the help screen.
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
    // The dialogs below sit outside the Surface and share this one flag, so every dialog action is
    // disabled while a file task runs.
    val enabled = !busy
    // firstOrNull looks the id up in the current list; if the clip is no longer there, the lookup
    // gives null and no dialog is shown, while the id itself stays set.
    controller.data.clips.firstOrNull { it.id == selectedId(selectedIdState) }?.let { clip ->
        val onCloseClick = remember(player) { fun() = stopPlayback(player, selectedIdState) }
        val onExportClick = remember(onExport, clip) { fun() = onExport(clip) }
        val onShareClick = remember(onShare, clip) { fun() = onShare(clip) }
        val onEditVaultClick = remember(clip) { fun() = selectClip(clip, editingState) }
        val onFavoriteClick = remember(controller, clip) { fun() = toggleFavorite(controller, clip) }
        // The Boolean from controller.update is passed through, and ClipDialog uses it to decide
        // whether to close the marker editor or delete confirmation.
        val onSaveVaultEdit = remember(controller) { fun(updated: Clip): Boolean = controller.update(updated) }
        val onMarkersClick = remember(onMarkers, clip) { fun() = onMarkers(clip) }
        ClipDialog(clip, player, enabled, onCloseClick, onExportClick, onShareClick, onEditVaultClick, onFavoriteClick, onSaveVaultEdit, onGuardPro, onMarkersClick)
    }
    if (editingClip(editingState) != null) {
        // checkNotNull re-reads the state; the null check in the surrounding if means it holds a
        // clip here.
        val clip = checkNotNull(editingClip(editingState)); val closeEditor = remember { fun() = setClip(editingState, null) }
        // The editor closes only when the update left controller.error null, so on failure the
        // dialog stays open with the typed values.
        val saveVaultEdit = remember(controller) { fun(updated: Clip) { controller.update(updated); if (controller.error == null) setClip(editingState, null) }}
        EditDialog(clip, closeEditor, saveVaultEdit)
    }
    if (deletingClip(deletingState) != null) {
        // Dismissing or cancelling only clears the pending clip; nothing is erased.
        val closeDelete = remember { fun() = setClip(deletingState, null) }
        AlertDialog(
            onDismissRequest = closeDelete,
            confirmButton = { eraseButton(player, controller, enabled, deletingState) },
            dismissButton = { TextButton(onClick = closeDelete, content = ComposableSingletons.cancelButton) },
            title = ComposableSingletons.deleteFileQuestion,
            text = { val clip = checkNotNull(deletingClip(deletingState)); Text("«${clip.title}» будет удалён из приложения вместе с аудиофайлом. Восстановить из корзины уже нельзя. Сначала сохраните внешнюю копию, если она нужна.") }
        )
    }
}

/**
 * Recording tab: a status card with animated level bars and a timer, the start button while idle,
 * and the settings for the next recording; every setting is locked while busy or while a recording
 * runs.
 */
@Composable
fun RecordScreen(config: RecordConfig, ui: RecordingUi, enabled: Boolean, onRecord: () -> Unit, onConfig: (RecordConfig) -> Unit) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF44324E))) {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    Text(if (ui.active) ui.title else "Голос, мысли и встречи", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Text(if (ui.active) ui.message else "Запуск вручную · микрофон выключен", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
                    // The phase is remembered inside the card, so it survives recompositions and
                    // the bars continue from where they were.
                    val phase = remember { mutableFloatStateOf(0f) }
                    // The effect captures this ui; when the recording is active and unpaused the
                    // loop runs until a key change cancels it, and otherwise it returns at once.
                    LaunchedEffect(ui.active, ui.paused) { recordScreenEffect(ui, phase) }
                    // The drawing lambda reads the phase, so each phase step redraws only the
                    // canvas.
                    Canvas(modifier = Modifier.fillMaxWidth().height(110.dp).padding(vertical = 16.dp)) { drawRecordingBars(ui, phase) }
                    Text(if (ui.active) clock(ui.elapsed) else "0:00", color = Peach, style = MaterialTheme.typography.displayMedium)
                    Text("Индикатор пикового уровня · не точная форма записи", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The start button is removed while recording; stopping is done from the strip in
        // VaultApp.
        if (!ui.active) {
            item {
                Button(onClick = onRecord, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = enabled) {
                    Text("Начать запись")
                }
            }
        }

        item {
            OutlinedTextField(
                value = config.title,
                onValueChange = remember(onConfig, config) { { updateTitle(onConfig, config, it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled && !ui.active,
                label = { Text("Маленький текст, который понадобится") },
                supportingText = { Text("На будущее: если понадобится название, легко приставить") },
                singleLine = true
            )
        }
        item {
            Text("Категория", style = MaterialTheme.typography.titleMedium)
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip writes its category into a copy of config; the selected chip is the
                // one equal to config.category.
                Categories.forEach { category ->
                    FilterChip(
                        selected = config.category == category,
                        onClick = remember(onConfig, config, category) { { onConfig(config.copy(category = category)) } },
                        label = { Text(category) },
                        enabled = enabled && !ui.active,
                    )
                }
            }
        }
        item {
            Card {
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    Text("Формат записи · M4A / AAC", style = MaterialTheme.typography.titleMedium)
                    Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The two chips set compact to false and true, so exactly one of them is
                        // always selected.
                        FilterChip(
                            selected = !config.compact,
                            onClick = remember(onConfig, config) { { onConfig(config.copy(compact = false)) } },
                            label = { Text("Редакция") },
                            enabled = enabled && !ui.active,
                        )
                        FilterChip(
                            selected = config.compact,
                            onClick = remember(onConfig, config) { { onConfig(config.copy(compact = true)) } },
                            label = { Text("Компактный") },
                            enabled = enabled && !ui.active,
                        )
                    }
                    // The hint follows config.compact and changes as soon as the other chip is
                    // picked.
                    Text(if (config.compact) "Моно, 22,05 кГц · примерно 0,5 МБ/мин" else "Моно, 44,1 кГц · примерно 1 МБ/мин", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item {
            Text("Сохранить по времени", style = MaterialTheme.typography.titleMedium)
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Zero means no time limit and is labelled as recording until stopped; the other
                // values are minutes.
                listOf(0, 5, 15, 30, 60, 120).forEach { minutes ->
                    FilterChip(
                        selected = config.limitMinutes == minutes,
                        onClick = remember(onConfig, config, minutes) { { onConfig(config.copy(limitMinutes = minutes)) } },
                        label = { Text(if (minutes == 0) "До остановки" else "$minutes мин") },
                        enabled = enabled && !ui.active,
                    )
                }
            }
            Text("Считается активная запись, пауза исключается. Отдельный лимит файла — 64 МБ.", style = MaterialTheme.typography.bodySmall)
        }
        // The notes card is the last item of the list.
        item { CapabilityCard() }
    }
}

// Turns the bars' phase while a recording runs unpaused; the LaunchedEffect ends it on a change.
private suspend fun recordScreenEffect(ui: RecordingUi, phase: MutableFloatState) {
    // Each step waits 50 ms and adds 0.2, so the phase grows by about 4 per second; it grows
    // without bound, which only the sine below turns into a repeating shape.
    while (ui.active && !ui.paused) { delay(50); setPhase(phase, phase.floatValue + 0.2f) }
}

// The recording notes, as one card under the settings.
@Composable
private fun LazyItemScope.CapabilityCard() {
    Card {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each heading or note is a separate composable called with this card's scope.
            ComposableSingletons.micRecordingHeading(this@CapabilityCard)
            ComposableSingletons.microphonePermissionNote(this@CapabilityCard)
            ComposableSingletons.pauseBody(this@CapabilityCard)
            ComposableSingletons.notificationHeading(this@CapabilityCard)
        }
    }
}

/**
 * Reading floatValue inside the draw lambda is what ties the canvas redraw to phase changes.
 */
private fun pulsePhase(value: MutableFloatState): Float = value.floatValue

// Draws 35 vertical bars whose heights follow the input level, modulated by a sine wave over
// the animated pulse phase; while idle or paused every bar stays at its minimum height.
private fun DrawScope.drawRecordingBars(ui: RecordingUi, pulse: MutableFloatState) {
    // Example with a canvas 350 px wide: the stride is 10 px, each bar is 3.8 px wide, and bar 0
    // is centred at x = 5.
    val barCount = 35
    val stride = size.width / barCount
    val barWidth = stride * 0.38f
    val centerY = size.height / 2f
    repeat(barCount) { index ->
        val modulation = (0.25 + 0.75 * abs(sin((pulsePhase(pulse) + index * 0.67).toDouble()))).toFloat()
        // Example with a canvas 100 px high and level 0.5: modulation 1.0 gives 50 px and
        // modulation 0.25 gives 12.5 px; a level of 0 gives 0, which is lifted to 4 px.
        val liveHeight = (size.height * ui.level * modulation).coerceAtLeast(4f)
        val resting = 4f
        // The level is shown only while recording runs unpaused; otherwise every bar stays at 4 px
        // whatever ui.level holds.
        val barHeight = if (ui.active && !ui.paused) liveHeight else resting
        val x = index * stride + stride / 2f
        // Each bar is a vertical line centred on centerY, so it grows equally up and down.
        drawLine(
            color = Peach,
            start = Offset(x, centerY - barHeight / 2f),
            end = Offset(x, centerY + barHeight / 2f),
            strokeWidth = barWidth,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Titles are cut to 80 characters.
 */
private fun updateTitle(onConfig: (RecordConfig) -> Unit, config: RecordConfig, value: String) = onConfig(config.copy(title = value.take(80)))

/**
 * Clip detail dialog plus its two child dialogs: a non-null editingMarker shows MarkerDialog and a
 * non-null deletingMarker shows a delete confirmation. Both holders are keyed on clip.id, so
 * opening another clip drops any pending marker edit or deletion.
 */
@Composable
fun ClipDialog(
    clip: Clip,
    player: ClipPlayer,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onExport: () -> Unit,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onFavorite: () -> Unit,
    onUpdate: (Clip) -> Boolean,
    onGuardPro: (String, () -> Unit) -> Unit,
    onExportMarkers: () -> Unit
) {
    // player.state is read on composition and passed down, so the body's position, readiness and
    // error follow the player.
    val playerUi = player.state
    // addMarkerAtPosition fills this with a new marker and the edit buttons fill it with an
    // existing one.
    val editingMarker = remember(clip.id) { mutableStateOf<ClipMarker?>(null) }
    val deletingMarker = remember(clip.id) { mutableStateOf<ClipMarker?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
        title = { Text(clip.title) },
        text = {
            ClipDialogBody(
                clip = clip,
                ui = playerUi,
                enabled = enabled,
                player = player,
                editState = editingMarker,
                onGuardPro = onGuardPro,
                onExportMarkers = onExportMarkers,
                onExport = onExport,
                onShare = onShare,
                onEdit = onEdit,
                onFavoriteToggle = onFavorite,
                deleteState = deletingMarker,
                onDone = onDismiss
            )
        }
    )
    // The save lambda returns whether onUpdate succeeded; MarkerDialog shows its error text when
    // it returns false.
    editingMarker.value?.let { marker ->
        MarkerDialog(marker, { setMarker(editingMarker, null) }) { updated ->
            // Replace the marker with the same id, or append it as a new one.
            val exists = clip.markers.any { it.id == updated.id }
            // Example: editing the marker with an existing id replaces it at the same place in the
            // list, while a marker whose id is not present yet is appended at the end.
            val markers = if (exists) {
                clip.markers.map { if (it.id == updated.id) updated else it }
            } else {
                clip.markers + updated
            }
            // The whole clip is saved with the new marker list; the editor closes only when the
            // save reports success.
            val saved = onUpdate(clip.copy(markers = markers))
            if (saved) {
                setMarker(editingMarker, null)
            }
            saved
        }
    }
    // The delete confirmation; its confirm button is disabled while busy, and the marker is
    // cleared from state only after a successful save.
    deletingMarker.value?.let { marker ->
        AlertDialog(
            onDismissRequest = { setMarker(deletingMarker, null) },
            confirmButton = {
                TextButton(
                    onClick = { removeMarker(onUpdate, clip, marker, deletingMarker) },
                    enabled = enabled
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { setMarker(deletingMarker, null) }) { Text("Отмена") }
            },
            title = { Text("Удалить метку?") },
            text = {
                Text("Метка ${clock(marker.offsetMs)} и её заметка будут удалены. Аудиофайл останется без изменений.")
            }
        )
    }
}

/**
 * Used for the header microphone icon and for the demo clip note.
 */
val Lavender = Color(0xFFBDB8ED)

// The body of the clip detail dialog, which lays out the clip's details, playback controls, note,
// time markers and action buttons.
@Composable
fun ClipDialogBody(
    clip: Clip,
    ui: PlayerUi,
    enabled: Boolean,
    player: ClipPlayer,
    editState: MutableState<ClipMarker?>,
    deleteState: MutableState<ClipMarker?>,
    onDone: () -> Unit,
    onShare: () -> Unit,
    onExport: () -> Unit,
    onEdit: () -> Unit,
    onFavoriteToggle: () -> Unit,
    onExportMarkers: () -> Unit,
    onGuardPro: (String, () -> Unit) -> Unit
) {
    // The height cap of 420 dp plus vertical scrolling keeps a clip with many markers inside the
    // dialog.
    Column(
        Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // substringAfterLast('.') returns the whole name when there is no dot, so a file name
        // without an extension is shown in full, uppercased.
        Text("${clip.category} · ${clip.fileName.substringAfterLast('.').uppercase()} · ${size(clip.bytes)}", style = MaterialTheme.typography.labelMedium)
        Text(date(clip.createdAt), style = MaterialTheme.typography.bodySmall)
        if (clip.demo) Text("Демонстрационный синтетический тон. Это не запись микрофона.", color = Lavender)
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text("${clock(ui.position)} / ${clock(ui.duration)}", style = MaterialTheme.typography.headlineSmall)
        // max(1, duration) keeps the range non-empty while the duration is still 0: the range
        // becomes 0..1 and the position is coerced into it; the chosen Float is cut to whole
        // milliseconds for seek.
        Slider(ui.position.toFloat().coerceIn(0f, max(1L, ui.duration).toFloat()), { player.seek(it.toLong()) }, enabled = enabled && ui.ready, valueRange = 0f..max(1L, ui.duration).toFloat())
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The skip and play buttons need both the enabled flag and a ready player.
            TextButton({ seekBack(player, ui) }, enabled = enabled && ui.ready, content = ComposableSingletons.minus10Button)
            Button({ player.toggle() }, enabled = enabled && ui.ready) { Text(if (ui.playing) "Пауза" else "Слушать") }
            TextButton({ seekForward(player, ui) }, enabled = enabled && ui.ready, content = ComposableSingletons.plus10Button)
        }
        if (clip.note.isNotBlank()) Text(clip.note)
        Row {
            TextButton(onEdit, enabled = enabled, content = ComposableSingletons.nameAndNoteButton)
            // Favorites cannot be toggled on a trashed clip; the icon shows the clip's current
            // value.
            IconButton(onFavoriteToggle, enabled = enabled && !clip.trashed) { Icon(if (clip.favorite) Icons.Outlined.Star else Icons.Outlined.StarBorder, "Избранное") }
        }
        HorizontalDivider()
        Text("Метки времени · ${clip.markers.size}/40", style = MaterialTheme.typography.titleMedium)
        Text("Три метки в каждой записи бесплатны. PRO: до 40 меток и CSV. Существующие метки доступны для чтения и изменения даже без активного PRO.", style = MaterialTheme.typography.bodySmall)
        // A marker can be added only when the player has this clip loaded and ready, the clip is
        // not trashed and the marker limit is not reached, so the new offset always comes from
        // this clip's own playback position.
        OutlinedButton(
            { addMarkerAtPosition(clip, onGuardPro, ui, editState) },
            Modifier.fillMaxWidth(),
            enabled = enabled && !clip.trashed && ui.ready && ui.id == clip.id && clip.markers.size < MAX_MARKERS_PER_CLIP
        ) { Text("Метка на ${clock(ui.position)}") }
        // Markers are sorted by offset for display only; the stored order of clip.markers is left
        // as it is.
        clip.markers.sortedBy { it.offsetMs }.forEach { marker ->
            Column(Modifier.fillMaxWidth().background(Color(0xFF393049)).padding(10.dp)) {
                // Jumping is allowed only when this clip is the one loaded in the player.
                TextButton({ seekToMarker(player, marker) }, enabled = enabled && ui.ready && ui.id == clip.id) {
                    Text("Перейти к ${clock(marker.offsetMs)}")
                }
                Text(marker.text)
                Row {
                    // Editing and deleting markers are blocked on trashed clips, like adding them.
                    TextButton({ selectMarker(marker, editState) }, enabled = enabled && !clip.trashed) { Icon(Icons.Outlined.Edit, null); Text("Изменить") }
                    TextButton({ requestMarkerRemoval(marker, deleteState) }, enabled = enabled && !clip.trashed) { Icon(Icons.Outlined.Delete, null); Text("Удалить") }
                }
            }
        }
        // CSV export needs at least one marker.
        OutlinedButton(onExportMarkers, Modifier.fillMaxWidth(), enabled = enabled && clip.markers.isNotEmpty()) { Icon(Icons.Outlined.FileDownload, null); Text("Экспорт меток CSV") }
        HorizontalDivider()
        Button(onDone, Modifier.fillMaxWidth(), enabled = enabled) { Text("Готово") }
        OutlinedButton(onExport, Modifier.fillMaxWidth(), enabled = enabled, content = ComposableSingletons.saveExternalButton)
        OutlinedButton(onShare, Modifier.fillMaxWidth(), enabled = enabled) { Icon(Icons.Outlined.Share, null); Text("Поделиться внешней копией") }
        Text("Внешняя копия не меняется вместе с библиотекой. Вы сами выбираете место или приложение получателя.", style = MaterialTheme.typography.bodySmall)
    }
}

// Helpers behind the clip dialog (seeking, adding, selecting and removing
// markers) and the marker dialog (editing marker text and showing a save
// error).
private fun seekBack(player: ClipPlayer, ui: PlayerUi) = player.seek(ui.position - 10000)

private fun seekForward(player: ClipPlayer, ui: PlayerUi) = player.seek(ui.position + 10000)

/**
 * Prepares an unsaved marker and opens the editor; the marker reaches the clip only when
 * MarkerDialog saves it.
 */
private fun addMarkerAtPosition(
    clip: Clip,
    confirm: (String, () -> Unit) -> Unit,
    ui: PlayerUi,
    editingMarker: MutableState<ClipMarker?>,
) {
    fun startMarker() {
        // The offset is clamped to the clip: a position of 130000 ms on a 120000 ms clip becomes
        // 120000, and a negative position becomes 0.
        editingMarker.value = ClipMarker(
            offsetMs = ui.position.coerceIn(0L, clip.duration),
            text = "",
        )
    }
    // From the third marker on, ask before adding another one.
    if (clip.markers.size < 3) {
        // Under three markers the editor opens directly.
        startMarker()
    } else {
        // The local function is passed by reference, so it runs only when confirm decides to call
        // it.
        confirm("Больше трёх меток", ::startMarker)
    }
}

private fun seekToMarker(player: ClipPlayer, marker: ClipMarker) = player.seek(marker.offsetMs)

private fun selectMarker(marker: ClipMarker, editingMarker: MutableState<ClipMarker?>) {
    editingMarker.value = marker
}

private fun requestMarkerRemoval(
    marker: ClipMarker,
    pendingRemoval: MutableState<ClipMarker?>,
) {
    // Only marks the marker for the confirmation dialog; nothing is removed yet.
    pendingRemoval.value = marker
}

private fun removeMarker(
    onSave: (Clip) -> Boolean,
    clip: Clip,
    marker: ClipMarker,
    pendingRemoval: MutableState<ClipMarker?>,
) {
    // filterNot drops every marker with this id; the pending state is cleared only when the save
    // succeeds, so on failure the confirmation stays open.
    if (onSave(clip.copy(markers = clip.markers.filterNot { it.id == marker.id }))) pendingRemoval.value = null
}

/**
 * Editor for one marker's text; the offset is taken from the marker unchanged, and the typed text
 * stays in the dialog after a failed save.
 */
@Composable
private fun MarkerDialog(
    marker: ClipMarker,
    onDismiss: () -> Unit,
    onSave: (ClipMarker) -> Boolean,
) {
    // Keyed on marker.id, so another marker starts from its own text while recompositions for the
    // same marker keep what was typed.
    val text = remember(marker.id) { mutableStateOf(marker.text) }
    val saveFailed = remember(marker.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = text.value.isNotBlank(),
                onClick = {
                    saveFailed.value = !onSave(marker.copy(text = text.value.trim()))
                },
            ) { Text("Сохранить метку") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Метка ${clock(marker.offsetMs)}") },
        text = {
            Column {
                Text(
                    "Коротко запишите, что важно в этом месте. Положение метки фиксируется при нажатии кнопки.",
                )
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it.take(240) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Заметка · ${text.value.length}/240") },
                    maxLines = 5,
                    minLines = 2,
                )
                if (saveFailed.value) {
                    Text(
                        "Не удалось сохранить. Проверьте свободное место и лимит 1000 меток. Текст остаётся здесь до закрытия.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}

/**
 * Edits title, category and note in local state; nothing reaches the clip until Save calls onSave
 * with a copy.
 */
@Composable
fun EditDialog(clip: Clip, onDismiss: () -> Unit, onSave: (Clip) -> Unit) {
    // All three holders are keyed on clip.id, so opening the editor for another clip reloads its
    // values.
    val title = remember(clip.id) { mutableStateOf(clip.title) }
    val note = remember(clip.id) { mutableStateOf(clip.note) }
    val category = remember(clip.id) { mutableStateOf(clip.category) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Правка аудио") },
        confirmButton = {
            val save = remember(onSave, clip, title, category, note) {
                {
                    // The title is trimmed but the note is saved as typed.
                    onSave(clip.copy(title = title.value.trim(), category = category.value, note = note.value))
                }
            }
            TextButton(onClick = save, enabled = title.value.isNotBlank(), content = { Text("Сохранить") })
        },
        dismissButton = { TextButton(onClick = onDismiss, content = { Text("Отмена") }) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 340.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Titles are cut to 80 characters, the same limit as the recording title.
                val updateTitle = remember(title) { { value: String -> title.value = value.take(80) } }
                OutlinedTextField(
                    value = title.value,
                    onValueChange = updateTitle,
                    singleLine = true,
                    label = { Text("Название") },
                )
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (cat in Categories) {
                        val selected = category.value == cat
                        // Tapping a chip selects its category, and choosing the same chip again
                        // keeps it selected.
                        val select = remember(category, cat) {
                            { category.value = cat }
                        }
                        FilterChip(
                            selected = selected,
                            onClick = select,
                            label = { Text(cat) },
                        )
                    }
                }
                // Notes are cut to 2000 characters, and the label shows the count.
                val updateNote = remember(note) { { value: String -> note.value = value.take(2000) } }
                OutlinedTextField(
                    value = note.value,
                    onValueChange = updateNote,
                    minLines = 3,
                    maxLines = 5,
                    label = { Text("Заметка · ${note.value.length}/2000") },
                )
                Text(
                    "Аудио при редактировании названия и заметки не меняется.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

// Help screen: cards about demo sounds and importing, storage notes, and a dialog with the bundled license text.
@Composable
fun HelpScreen(c: VaultController, showDetails: Boolean, canImport: Boolean, onImport: () -> Unit, onDemos: () -> Unit) {
    // The context is taken here because the licence text below is read from the app's assets.
    val context = LocalContext.current
    // Controls the licence dialog; only the licence note's button sets it to true.
    val showLicense = remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { Text("Справка", style=MaterialTheme.typography.headlineSmall) }
        // The demo button is disabled as soon as any demo clip exists, so the demo tones cannot be
        // added twice from here.
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Знакомство без микрофона", style=MaterialTheme.typography.titleMedium); Text("По кнопке добавятся два собственных синтетических WAV-тона. Они помечены как демо; это не записи речи или микрофона.", Modifier.padding(vertical=10.dp)); Button(onDemos, Modifier.fillMaxWidth(), enabled=canImport && c.data.clips.none { it.demo }) { Text("Добавить демо-звуки") } } } }
        // Import here calls the same onImport callback as the library screen.
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Импорт и внешние копии", style=MaterialTheme.typography.titleMedium); Text("В разделе «Файлы» добавляйте выбранный аудиофайл. В его карточке сохраните внешнюю копию или откройте системный выбор приложения для отправки. Поддержка форматов зависит от декодеров Android; повреждённые и слишком большие файлы не добавляются.", Modifier.padding(vertical=10.dp)); OutlinedButton(onImport, Modifier.fillMaxWidth(), enabled=canImport) { Text("Проверить файл и добавить") } } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Сохранение", style=MaterialTheme.typography.titleMedium); Text("Клип: ClipId.json плюс исходный файл. Файл: audio.bin внутри папки FileId. Короткие AAD включают намерение в GCM.") } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Рамка", style=MaterialTheme.typography.titleMedium); Text("Без сервера, аккаунта, облака, аналитики, сети, рекламы и истории платежей.") } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Отношение к практике", style=MaterialTheme.typography.titleMedium); Text("Хранилище не ставит диагнозов и не назначает лечение. Меняйте протокол только с партнёром. В кризисе обращайтесь в местную экстренную службу.") } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Советы слушания", style=MaterialTheme.typography.titleMedium); Text("Короткий сеанс удобнее. При бинауральных тонах используйте наушники. При малейшем дискомфорте остановитесь. При чувствительности к свету начните с тихого экрана.") } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Удаление", style=MaterialTheme.typography.titleMedium); Text("Удалённый клип стирается из хранилища приложения. Внешние копии остаются на месте.") } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("PRO", style=MaterialTheme.typography.titleMedium); Text("PRO добавляет внешний ZIP выбранной подборки.") } } }
        // These items take prebuilt content lambdas instead of inline blocks.
        item(content = ComposableSingletons.myAudioHeading)
        item(content = ComposableSingletons.marksHeading)
        item(content = ComposableSingletons.localFilesHeading)
        item(content = ComposableSingletons.limitsBody)
        item(content = ComposableSingletons.privacyBody)
        item { Text("Незавершённых исходных файлов: ${c.store.unfinished()}. До удаления приложения или смены телефона сохраните нужные аудиофайлы во внешнее место. PRO добавляет внешний ZIP выбранной подборки с аудио и CSV; это не формат восстановления библиотеки. Синхронизации нет. Собственный пароль и шифрование не добавляются; используйте блокировку устройства.", style=MaterialTheme.typography.bodySmall) }
        item { HorizontalDivider() }
        // The licence note's button opens the dialog only when details are allowed.
        item { LicenseNote(showDetails, showLicense) }
    }
    // The licence text is read once while the dialog is shown; use closes the reader even if
    // reading fails, and dismissing or Close sets the state back to false.
    if (licenseShown(showLicense)) AlertDialog({ setLicenseShown(showLicense, false) }, { TextButton({ setLicenseShown(showLicense, false) }) { Text("Закрыть") } }, title = { Text("Apache-2.0") }, text = { val text = remember { context.assets.open("Apache-2.0.txt").bufferedReader().use { it.readText() } }; Text(text, Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()), style = MaterialTheme.typography.bodySmall) })
}

/**
 * Storing the id opens the detail dialog, and true asks the player to start playing at once.
 */
private fun openClip(player: ClipPlayer, playing: MutableState<String?>, clip: Clip) {
    playing.value = clip.id
    player.open(clip, true)
}

/**
 * Same as openClip, but the clip is loaded without starting playback.
 */
private fun openClipPaused(player: ClipPlayer, playing: MutableState<String?>, clip: Clip) {
    playing.value = clip.id
    player.open(clip, false)
}

private fun selectTab(index: Int, tab: MutableIntState) {
    tab.intValue = index
}

/**
 * Clearing the id removes the detail dialog in the next composition, and the player is stopped as
 * the dialog closes.
 */
private fun stopPlayback(player: ClipPlayer, playing: MutableState<String?>) {
    playing.value = null
    player.stop()
}

/**
 * Inverts the flag of the clip passed in, which is why the dialog's callback is keyed on the clip.
 */
private fun toggleFavorite(controller: VaultController, clip: Clip) {
    controller.update(clip.copy(favorite = !clip.favorite))
}

// Deselects the clip only when the erase went through without an error.
private fun eraseClip(player: ClipPlayer, controller: VaultController, clip: MutableState<Clip?>) {
    // Reads the pending clip at click time.
    val current = clip.value!!
    player.stop()
    controller.erase(current)
    if (controller.error == null) clip.value = null
}

private fun selectClip(c: Clip, clip: MutableState<Clip?>) {
    clip.value = c
}

/**
 * Confirm button of the erase dialog; it is disabled while busy, like the other file actions.
 */
@Composable
private fun eraseButton(
    player: ClipPlayer,
    controller: VaultController,
    enabled: Boolean,
    clip: MutableState<Clip?>,
) {
    TextButton(
        onClick = { eraseClip(player, controller, clip) },
        enabled = enabled,
        content = ComposableSingletons.deleteForeverButton,
    )
}

// Small state accessors and content helpers used by the screens and dialogs of this file.

private fun licenseShown(state: MutableState<Boolean>): Boolean {
    // Property delegation on a State reads and writes its value, so these helpers are plain
    // getters and setters of the holder.
    var shown by state
    return shown
}

private fun setLicenseShown(state: MutableState<Boolean>, value: Boolean) {
    var shown by state
    shown = value
}

@Composable private fun LazyItemScope.LicenseNote(enabled: Boolean, state: MutableState<Boolean>) {
    Text(
        "AndroidX, Material Components, Kotlin и kotlinx.coroutines — Apache License 2.0. " +
            "Демо-тоны создаются алгоритмом этого проекта, сторонние записи не включены.",
        style = MaterialTheme.typography.bodySmall,
    )
    // The button only shows the dialog; HelpScreen composes the dialog itself.
    TextButton(onClick = remember { { setLicenseShown(state, true) } }, enabled = enabled) {
        licenseButtonLabel()
    }
}

private fun currentRecordingUi(state: State<RecordingUi>): RecordingUi {
    val value by state
    return value
}

/**
 * Writes an Int state through delegation, like the other setters in this file.
 */
internal fun setIndex(state: MutableIntState, value: Int) {
    var index by state
    index = value
}

internal fun setText(state: MutableState<String>, value: String) {
    var text by state
    text = value
}

private fun setClip(state: MutableState<Clip?>, value: Clip?) {
    var clip by state
    clip = value
}

internal fun setPhase(state: MutableFloatState, value: Float) {
    var phase by state
    phase = value
}

internal fun setClips(state: MutableState<List<Clip>>, value: List<Clip>) {
    var clips by state
    clips = value
}

private fun setMarker(state: MutableState<ClipMarker?>, value: ClipMarker?) {
    var marker by state
    marker = value
}

// The button label of LicenseNote.
@Composable private fun RowScope.licenseButtonLabel() = ComposableSingletons.licenseButton(this)

/**
 * Reads the tab index; VaultApp compares it against the navigation item indices.
 */
private fun currentTab(state: MutableIntState) = state.intValue

private fun selectedId(state: MutableState<String?>) = state.value

private fun editingClip(state: MutableState<Clip?>) = state.value

private fun deletingClip(state: MutableState<Clip?>) = state.value

/**
 * Minutes and seconds, with hours in front from one hour on: 65000 gives "1:05", 3723000 "1:02:03".
 */
fun clock(ms: Long): String {
    // Negative values become 0, and integer division drops the remainder: 65999 ms gives 65 s,
    // which prints as "1:05".
    val sec = ms.coerceAtLeast(0) / 1000
    // Locale.ROOT keeps Latin digits whatever the device locale; from 3600 s on, the hours come
    // first and the minutes are taken modulo 60.
    return if (sec >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
    else String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60)
}

/**
 * Below 1 MiB the size rounds up to whole KB: 1 byte gives 1 КБ, 0 gives 0 КБ and 1536 gives 2 КБ.
 * From 1048576 on it shows one decimal with the Russian comma: 1572864 gives "1,5 МБ".
 */
fun size(bytes: Long): String =
    if (bytes < 1024 * 1024) "${(bytes + 1023) / 1024} КБ" else String.format(Locale("ru"), "%.1f МБ", bytes / 1048576.0)

/**
 * A new formatter is built on each call and uses the device's default time zone, with Russian
 * month names.
 */
fun date(time: Long): String = SimpleDateFormat("d MMMM yyyy, HH:mm", Locale("ru")).format(Date(time))

/**
 * Background of the main Surface.
 */
private val Bg = Color(0xFF18152A)

/**
 * Accent used for the subtitle, the level bars and the timer.
 */
private val Peach = Color(0xFFF4B898)

val Rose = Color(0xFFF28B9B)
