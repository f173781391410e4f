/*
 * Shared holder of recording UI state and the current RecordService. pause, resume and stop do
 * nothing while service is null.
 */
package store.tastyplay.voicevault

import kotlinx.coroutines.flow.MutableStateFlow

object RecordBus {
    val state = MutableStateFlow(RecordingUi())

    var service: RecordService? = null

    fun pause() = service?.pauseRecording() ?: Unit

    fun resume() = service?.resumeRecording() ?: Unit

    fun stop() = service?.finishRecording("Запись сохранена") ?: Unit
}
