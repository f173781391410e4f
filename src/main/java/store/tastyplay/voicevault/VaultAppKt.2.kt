package store.tastyplay.voicevault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Help screen: cards about demo sounds and importing, storage notes, and a dialog with the bundled license text.
@Composable
fun HelpScreen(c: VaultController, showDetails: Boolean, canImport: Boolean, onImport: () -> Unit, onDemos: () -> Unit) {
    val context = LocalContext.current
    // Plain remember means the dialog state resets when the screen is recreated, for example on
    // rotation.
    var showLicense by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { Text("Справка", style=MaterialTheme.typography.headlineSmall) }
        // Both conditions are needed to enable the demo button: imports must be allowed, and no
        // clip flagged demo may exist yet. Once demos are added, the button stays disabled until
        // every demo clip is gone.
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Знакомство без микрофона", style=MaterialTheme.typography.titleMedium); Text("По кнопке добавятся два собственных синтетических WAV-тона. Они помечены как демо; это не записи речи или микрофона.", Modifier.padding(vertical=10.dp)); Button(onDemos, Modifier.fillMaxWidth(), enabled=canImport && c.data.clips.none { it.demo }) { Text("Добавить демо-звуки") } } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Импорт и внешние копии", style=MaterialTheme.typography.titleMedium); Text("В разделе «Файлы» добавляйте выбранный аудиофайл. В его карточке сохраните внешнюю копию или откройте системный выбор приложения для отправки. Поддержка форматов зависит от декодеров Android; повреждённые и слишком большие файлы не добавляются.", Modifier.padding(vertical=10.dp)); OutlinedButton(onImport, Modifier.fillMaxWidth(), enabled=canImport) { Text("Проверить файл и добавить") } } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Сохранение", style=MaterialTheme.typography.titleMedium); Text("Клип: ClipId.json плюс исходный файл. Файл: audio.bin внутри папки FileId. Короткие AAD включают намерение в GCM.") } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Рамка", style=MaterialTheme.typography.titleMedium); Text("Без сервера, аккаунта, облака, аналитики, сети, рекламы и истории платежей.") } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Отношение к практике", style=MaterialTheme.typography.titleMedium); Text("Хранилище не ставит диагнозов и не назначает лечение. Меняйте протокол только с партнёром. В кризисе обращайтесь в местную экстренную службу.") } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Советы слушания", style=MaterialTheme.typography.titleMedium); Text("Короткий сеанс удобнее. При бинауральных тонах используйте наушники. При малейшем дискомфорте остановитесь. При чувствительности к свету начните с тихого экрана.") } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Удаление", style=MaterialTheme.typography.titleMedium); Text("Удалённый клип стирается из хранилища приложения. Внешние копии остаются на месте.") } } }
        item { Card { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("PRO", style=MaterialTheme.typography.titleMedium); Text("PRO добавляет внешний ZIP выбранной подборки.") } } }
        // The count comes from the store and is read again on every recomposition of this item.
        item { Text("Незавершённых исходных файлов: ${c.store.unfinished()}. До удаления приложения или смены телефона сохраните нужные аудиофайлы во внешнее место. PRO добавляет внешний ZIP выбранной подборки с аудио и CSV; это не формат восстановления библиотеки. Синхронизации нет. Собственный пароль и шифрование не добавляются; используйте блокировку устройства.", style=MaterialTheme.typography.bodySmall) }
        item { HorizontalDivider() }
        // The click assigns showDetails instead of true, so the dialog can only open when details
        // are allowed. The disabled state and the alternate label cover the other case.
        item { OutlinedButton({ showLicense = showDetails }, Modifier.fillMaxWidth(), enabled=showDetails) { if (showDetails) Text("Лицензия") else Text("Лицензия доступна в profile") } }
    }
    // The license is read from assets once each time the dialog opens, because remember lives only
    // while the dialog is shown. The text is capped at 400dp and scrolls, so the Close button
    // stays on screen. Tapping outside the dialog, pressing Back, or tapping Close all clear
    // showLicense.
    if (showLicense) AlertDialog({ showLicense = false }, { TextButton({ showLicense = false }) { Text("Закрыть") } }, title = { Text("Apache-2.0") }, text = { val text = remember { context.assets.open("Apache-2.0.txt").bufferedReader().use { it.readText() } }; Text(text, Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()), style = MaterialTheme.typography.bodySmall) })
}
