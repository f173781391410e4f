/*
 * Hosts the Compose screen of a voice library and turns its callbacks into recording, import,
 * export and sharing through system pickers and a foreground service. Each export launcher stores
 * its target in a pending field, opens a document picker, then reads and clears that field in its
 * result callback. Store work then goes through work, which runs it on the IO dispatcher,
 * refreshes the controller and shows a notice. The shared busy flag, together with
 * controller.blocked and the active recording state, keeps a new action from starting while
 * another is running.
 */
package store.tastyplay.voicevault

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * The SupervisorJob lets one failed work job end without cancelling the others; onDestroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var controller: VaultController
    private lateinit var player: ClipPlayer
    /**
     * Compose state, so the screen recomposes when work toggles it; outside code can read it but
     * only this class sets it.
     */
    var busy by mutableStateOf(false)
        private set
    /**
     * These plain fields are not written to the saved-instance Bundle, so if the activity is
     * recreated while a picker is open, the callback finds null and asks the user to repeat.
     */
    private var pendingExport: Clip? = null
    private var pendingMarkers: Clip? = null
    private var pendingCollection: List<Clip>? = null

    /**
     * Recording starts if the microphone was granted in this request or was already held. A
     * refused notification permission alone does not stop it.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants[Manifest.permission.RECORD_AUDIO] == true || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRecording()
        else controller.failure(IllegalStateException("Микрофон не разрешён. Библиотека и импорт работают без него; запись можно запустить снова после разрешения в Android."))
    }
    /**
     * The URI is null when the picker is cancelled, and nothing happens then.
     */
    private val importAudio = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { work { controller.store.addImport(it); "Аудиофайл добавлен" } } }
    /**
     * A hand-built intent is used so each clip's own MIME type can be set, while the
     * CreateDocument contract takes its type once, at registration. The pending clip is cleared
     * first so it cannot be used by a later result.
     */
    private val saveAudio = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val clip = pendingExport; pendingExport = null; val uri = result.data?.data
        if (result.resultCode == RESULT_OK && clip != null && uri != null) work { controller.store.export(clip, uri); "Внешняя копия сохранена" }
        else if (result.resultCode == RESULT_OK && uri != null) controller.failure(IllegalStateException("Повторите сохранение внешней копии из карточки записи"))
    }
    /**
     * Mode "wt" truncates an existing file so old bytes are not left behind; a null stream throws
     * inside work and is reported through failure.
     */
    private val recovery = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) work { contentResolver.openOutputStream(uri, "wt")?.use { it.write(controller.store.recoveryBytes()) } ?: error("Не удалось открыть файл"); "Исходная библиотека сохранена" }
    }
    private val saveMarkers = registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        val clip = pendingMarkers; pendingMarkers = null
        if (uri != null && clip != null) work { VoiceExports.exportMarkers(this, clip, uri); "CSV меток сохранён" }
        else if (uri != null) controller.failure(IllegalStateException("Повторите экспорт меток из карточки записи"))
    }
    private val saveCollection = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val clips = pendingCollection; pendingCollection = null
        if (uri != null && clips != null) work {
            VoiceExports.exportCollection(this, controller.store, clips, uri)
            "Подборка ZIP сохранена: ${clips.size} записей"
        }
        else if (uri != null) controller.failure(IllegalStateException("Повторите экспорт подборки из библиотеки"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.statusBarColor = Color.rgb(24, 21, 42)
        window.navigationBarColor = Color.rgb(24, 21, 42)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // The controller and player must exist before setContent, because the UI lambdas read
        // these lateinit fields.
        val store = VaultStore(this); controller = VaultController(store); player = ClipPlayer(this, store)
        ProUi.install(this)
        setContent {
            ProShell {VaultApp(
                controller = controller, player = player, busy = busy, onRecord = { requestRecording() },
                onImport = { player.stop(); importAudio.launch(arrayOf("audio/*")) }, onExport = ::export, onShare = ::share,
                onDemos = { work { controller.store.demos(); "Два синтетических примера добавлены" } },
                onRecovery = { recovery.launch("voice-library-recovery.json") },
                onGuardPro = { label, action -> ProUi.guard(this@MainActivity, label, action) },
                onMarkers = ::exportMarkers, onCollection = ::exportCollection
            ) }
        }
    }

    private fun requestRecording() {
        if (busy || controller.blocked || RecordBus.state.value.active) return
        player.stop()
        val required = buildList {
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS exists only from API 33, so older devices ask just for the
            // microphone.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (required.isNotEmpty()) permissions.launch(required.toTypedArray()) else startRecording()
    }

    private fun startRecording() {
        try {
            // If capacity throws, the service is never started and the error goes to failure.
            controller.store.capacity()
            ContextCompat.startForegroundService(this, Intent(this, RecordService::class.java).setAction("START").putExtra("config", configJson(controller.data.config).toString()))
        } catch (error: Exception) { controller.failure(error) }
    }

    /**
     * While busy, a second call is dropped rather than queued. The action runs on IO, then refresh
     * and the notice run back on the main thread. The finally block clears busy even when the
     * action throws.
     */
    private fun work(action: () -> String) {
        if (busy) return; busy = true
        scope.launch {
            try { val message = withContext(Dispatchers.IO) { action() }; controller.refresh(); controller.notice = message }
            catch (error: Exception) { controller.failure(error) }
            finally { busy = false }
        }
    }

    private fun export(clip: Clip) {
        pendingExport = clip
        // Reserved path characters become underscores, the title is cut to 70 characters, and the
        // stored file's extension is added: "Talk: 1/2" with "a.m4a" gives "Talk_ 1_2.m4a". A file
        // name with no dot is used whole as the extension.
        val safe = clip.title.replace(Regex("[/\\\\:*?\"<>|]"), "_").take(70) + "." + clip.fileName.substringAfterLast('.')
        // If no app can handle the intent, the pending clip is reset so a later result cannot pick
        // it up.
        try { saveAudio.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(clip.mime).putExtra(Intent.EXTRA_TITLE, safe)) }
        catch (error: Exception) { pendingExport = null; controller.failure(error) }
    }

    private fun exportMarkers(clip: Clip) {
        if (busy || controller.blocked || RecordBus.state.value.active) return
        // The pending clip is set only inside the block passed to ProUi.guard.
        ProUi.guard(this, "CSV меток") {
            pendingMarkers = clip
            try { saveMarkers.launch("voice-markers-${clip.id}.csv") } catch (error: Exception) { pendingMarkers = null; controller.failure(error) }
        }
    }

    private fun exportCollection(clips: List<Clip>) {
        if (busy || controller.blocked || RecordBus.state.value.active || clips.isEmpty()) return
        ProUi.guard(this, "Подборка ZIP") {
            // A copy is kept so later changes to the caller's list do not change what is exported;
            // the player is stopped before the export starts.
            pendingCollection = clips.toList()
            player.stop()
            try { saveCollection.launch("voice-collection-${System.currentTimeMillis()}.zip") }
            catch (error: Exception) { pendingCollection = null; controller.failure(error) }
        }
    }

    private fun share(clip: Clip) {
        try {
            val file = controller.store.file(clip); require(file.exists()) { "Файл не найден" }
            // The authority has to match a FileProvider declared for the app, or getUriForFile
            // throws and failure reports it.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            val intent = Intent(Intent.ACTION_SEND).setType(clip.mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting clipData carries the read grant through the chooser to the target app.
            intent.clipData = ClipData.newRawUri(clip.title, uri)
            startActivity(Intent.createChooser(intent, "Отправить аудиофайл"))
        } catch (error: Exception) { controller.failure(error) }
    }

    /**
     * The player is set in onCreate, so the initialization check guards callbacks that arrive
     * before it is created. Leaving the screen pauses playback; the clip stays loaded for the open
     * dialog and is released in onDestroy.
     */
    override fun onStop() { if (::player.isInitialized) player.pause(); super.onStop() }
    /**
     * Cancelling the scope stops any running work coroutine before the activity goes away.
     */
    override fun onDestroy() { if (::player.isInitialized) player.stop(); ProUi.release(this); scope.cancel(); super.onDestroy() }
}
