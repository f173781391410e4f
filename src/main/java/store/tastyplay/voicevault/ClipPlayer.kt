/*
 * Wraps at most one MediaPlayer for clip playback and exposes its status to Compose through state.
 * open releases any previous player, resolves the file through VaultStore and prepares it
 * asynchronously. Only the prepared callback sets ready, starts the polling tick and allows play.
 * play requests transient audio focus before starting. pause, stop and completion abandon focus,
 * and a focus loss pauses playback.
 */
package store.tastyplay.voicevault

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ClipPlayer(private val context: Context, private val store: VaultStore) {

    private var player: MediaPlayer? = null
    private val manager: AudioManager = context.getSystemService(AudioManager::class.java)
    /**
     * Replaced as a whole PlayerUi snapshot on every change; only this class can assign it.
     */
    var state by mutableStateOf(PlayerUi()); private set

    /**
     * Runs both the tick and the focus listener on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Polls the playback position every 250 ms while a player exists.
    private val tick = object : Runnable {
        override fun run() {
            // The loop ends once stop has cleared the player.
            val mediaPlayer = player ?: return
            // Exceptions from the player are swallowed, so rescheduling still happens.
            runCatching {
                if (state.ready) state = state.copy(playing = mediaPlayer.isPlaying, position = mediaPlayer.currentPosition.toLong())
            }
            handler.postDelayed(this, 250)
        }
    }

    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setOnAudioFocusChangeListener({ change -> if (change < 0) pause() }, handler)
        .build()

    fun open(c: Clip, auto: Boolean = false) {
        // Releases the old player and cancels its tick before a new one is built.
        stop()
        state = PlayerUi(c.id, duration = c.duration)
        try {
            val file = store.file(c)
            if (!file.exists()) throw IllegalArgumentException("Файл не найден; сохраните внешние копии заранее")
            val created = MediaPlayer()
            player = created
            created.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            created.setDataSource(file.path)
            created.setOnPreparedListener {
                // Ignores a late callback from a player that has since been replaced or stopped.
                if (player === created) {
                    state = state.copy(ready = true, duration = created.duration.toLong())
                    handler.post(tick)
                    if (auto) play()
                }
            }
            created.setOnCompletionListener { state = state.copy(playing = false, position = state.duration); manager.abandonAudioFocusRequest(focus) }
            // Keeps the clip id across stop's reset; the error state has ready false, so play
            // stays a no-op. Returning true marks the error handled.
            created.setOnErrorListener { _, _, _ -> val id = state.id; stop(); state = PlayerUi(id, error = "Не удалось воспроизвести этот формат"); true }
            created.prepareAsync()
        } catch (e: Exception) { val id = state.id; stop(); state = PlayerUi(id, error = e.message ?: "Ошибка открытия") }
    }

    fun play() { val mediaPlayer = player ?: return
        if (!state.ready) return
        // If focus is refused, an error is shown and playback is not started.
        try { if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { state = state.copy(error = "Аудиофокус занят"); return }
            mediaPlayer.start(); state = state.copy(playing = true, error = null)
        } catch (e: Exception) { state = state.copy(error = e.message) }
    }
    /**
     * Focus is abandoned even when nothing was playing.
     */
    fun pause() { runCatching { player?.takeIf { it.isPlaying }?.pause() }; manager.abandonAudioFocusRequest(focus); state = state.copy(playing = false) }
    fun toggle() = if (state.playing) pause() else play()
    /**
     * Clamped to the known length: with duration 5000, 7000 becomes 5000 and -100 becomes 0.
     * Position is updated only if seekTo did not throw.
     */
    fun seek(value: Long) { if (!state.ready) return; val target = value.coerceIn(0, state.duration); runCatching { player?.seekTo(target.toInt()); state = state.copy(position = target) } }
    fun stop() { handler.removeCallbacks(tick); runCatching { player?.release() }; player = null; manager.abandonAudioFocusRequest(focus); state = PlayerUi() }
}
