package store.tastyplay.voicevault

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val Peach = Color(0xFFF4B898)

/**
 * Shows the recording card plus the settings that apply to the next recording. Every setting
 * control is disabled while a recording is active, so the config cannot change mid-recording.
 * onConfig always receives a full copy of config with one field replaced.
 */
@Composable
fun RecordScreen(config: RecordConfig, ui: RecordingUi, enabled: Boolean, onRecord: () -> Unit, onConfig: (RecordConfig) -> Unit) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF44324E))) {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    Text(if (ui.active) ui.title else "Голос, мысли и встречи", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Text(if (ui.active) ui.message else "Запуск вручную · микрофон выключен", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
                    val phase = remember { mutableFloatStateOf(0f) }
                    // The effect is cancelled and relaunched only when active or paused changes;
                    // elapsed and message updates do not restart it. The phase state is remembered
                    // outside the effect, so its value survives each relaunch.
                    LaunchedEffect(ui.active, ui.paused) { recordScreenEffect(ui, phase) }
                    Canvas(modifier = Modifier.fillMaxWidth().height(110.dp).padding(vertical = 16.dp)) { recordScreenDraw(ui, phase, this) }
                    Text(if (ui.active) clock(ui.elapsed) else "0:00", color = Peach, style = MaterialTheme.typography.displayMedium)
                    Text("Индикатор пикового уровня · не точная форма записи", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The start button disappears once recording is active; this screen offers no stop or
        // pause control.
        if (!ui.active) {
            item {
                Button(onClick = onRecord, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = enabled) {
                    Text("Начать запись")
                }
            }
        }

        item {
            // Each handler is remembered with config as a key, so it is rebuilt whenever config
            // changes and never copies from an outdated config.
            OutlinedTextField(
                value = config.title,
                onValueChange = remember(onConfig, config) { { onConfig(config.copy(title = it)) } },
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
                categories.forEach { category ->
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
                        // Both chips read the single compact flag, so exactly one of them is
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
                    Text(if (config.compact) "Моно, 22,05 кГц · примерно 0,5 МБ/мин" else "Моно, 44,1 кГц · примерно 1 МБ/мин", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item {
            Text("Сохранить по времени", style = MaterialTheme.typography.titleMedium)
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Zero means no time limit. Selection needs an exact match, so a limitMinutes
                // outside this list leaves no chip selected.
                listOf(0, 5, 15, 30, 60, 120).forEach { minutes ->
                    FilterChip(
                        selected = config.limitMinutes == minutes,
                        onClick = remember(onConfig, config, minutes) { { onConfig(config.copy(limitMinutes = minutes)) } },
                        label = { Text(if (minutes == 0) "До остановки" else "$minutes мин") },
                        enabled = enabled && !ui.active,
                    )
                }
            }
            // By the figures shown, the 64 MB cap comes after about 64 minutes in the standard
            // format and about 128 in compact, so with the 120-minute limit the standard format
            // reaches the cap first.
            Text("Считается активная запись, пауза исключается. Отдельный лимит файла — 64 МБ.", style = MaterialTheme.typography.bodySmall)
        }
        item { CapabilityCard() }
    }
}
