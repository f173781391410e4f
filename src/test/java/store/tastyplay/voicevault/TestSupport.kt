package store.tastyplay.voicevault

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Clears what lives in objects between tests: the recording state, the PRO grant and the PRO screen. */
fun resetStatics() {
    RecordBus.state.value = RecordingUi(); RecordBus.service = null
    ProPurchase.grantedByTest = false; ProUi.revision = 0
}

/** Puts a playable clip into the library as the app keeps it: its audio file and its entry. */
fun seedClip(title: String, category: String = "Другое", note: String = "", duration: Long = 60_000, markers: List<ClipMarker> = emptyList(), trashed: Boolean = false): Clip {
    val store = VaultStore(app)
    val clip = Clip(title = title, category = category, note = note, fileName = "", mime = "audio/mp4", duration = duration, bytes = 0, markers = markers, trashed = trashed)
        .let { it.copy(fileName = "${it.id}.m4a") }
    val file = File(store.directory, clip.fileName).apply { writeBytes(ByteArray(2048) { it.toByte() }) }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(duration.toInt(), 0))
    return clip.copy(bytes = file.length()).also { seeded -> store.mutate { it.copy(clips = it.clips + seeded) } }
}
